package com.norritor.fragments;

import android.support.v4.app.Fragment;

/**
 * Common parent of the app's support fragments. It adds no members, so subclasses keep their own
 * private init steps.
 */
public class BaseFragment extends Fragment {
}
