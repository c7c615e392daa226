package com.norritor.utils.jumpingbeans;

import android.animation.ValueAnimator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

/**
 * Makes the letters of part of a TextView's text jump one after another, like a waiting hint.
 * Built with new JumpingBeans.Builder().makeTextJump(textView, start, end).build(); stopJumping
 * ends the animation and puts the text back as it was.
 */
public final class JumpingBeans {

	/** One jump of a letter (up and down) takes this long. */
	private static final int	JUMP_MS		= 600;
	/** The next letter starts this much later. */
	private static final int	DELAY_MS	= 100;

	private final TextView		mTextView;
	private final JumpSpan[]	mSpans;

	private JumpingBeans(TextView textView, JumpSpan[] spans) {
		mTextView = textView;
		mSpans = spans;
	}

	public void stopJumping() {
		CharSequence text = mTextView.getText();
		SpannableStringBuilder sb = text instanceof Spanned ? new SpannableStringBuilder(text) : null;
		for (JumpSpan span : mSpans) {
			span.mAnimator.cancel();
			if (sb != null) {
				sb.removeSpan(span);
			}
		}
		if (sb != null) {
			mTextView.setText(sb);
		}
	}

	public static class Builder {
		private TextView	mTextView;
		private int			mStart;
		private int			mEnd;

		/** The letters from start (inclusive) to end (exclusive) will jump. */
		public Builder makeTextJump(TextView textView, int start, int end) {
			mTextView = textView;
			mStart = start;
			mEnd = end;
			return this;
		}

		public JumpingBeans build() {
			SpannableStringBuilder sb = new SpannableStringBuilder(mTextView.getText());
			int height = (int) (mTextView.getTextSize() / 3);
			JumpSpan[] spans = new JumpSpan[Math.max(0, mEnd - mStart)];
			for (int i = 0; i < spans.length; i++) {
				spans[i] = new JumpSpan(mTextView, height, i * DELAY_MS);
				sb.setSpan(spans[i], mStart + i, mStart + i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mTextView.setText(sb);
			return new JumpingBeans(mTextView, spans);
		}
	}

	/** Shifts one letter's baseline while its animator runs. */
	private static class JumpSpan extends MetricAffectingSpan implements
			ValueAnimator.AnimatorUpdateListener {
		final ValueAnimator	mAnimator;
		private final TextView	mTextView;
		private int				mShift;

		JumpSpan(TextView textView, int height, int delay) {
			mTextView = textView;
			mAnimator = ValueAnimator.ofInt(0, -height, 0);
			mAnimator.setDuration(JUMP_MS);
			mAnimator.setStartDelay(delay);
			mAnimator.setRepeatCount(ValueAnimator.INFINITE);
			mAnimator.addUpdateListener(this);
			mAnimator.start();
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			mShift = (Integer) animation.getAnimatedValue();
			mTextView.invalidate();
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.baselineShift += mShift;
		}

		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.baselineShift += mShift;
		}
	}
}
