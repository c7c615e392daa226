/*
 * Stand-in for Umeng share's SocializeEntity (the Umeng SDK is not available): the shared item a
 * share listener is given; the share stand-in shares nothing and gives none.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
