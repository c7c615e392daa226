/*
 * Serializable record of one uploaded image, with its counts, scores, voice data and status flags.
 * Equality depends only on the string id. Two items match when both ids are the same reference,
 * including both null, or when both are non-null and String.equals holds. Every other field is
 * ignored.
 */
package com.norritor.bean.json;

import java.io.Serializable;

public class ImageItemBean implements Serializable {
	public String id;
	public int imageId;
	public int imageGroupId;
	public String memberId;
	public ImageBean image;
	public int feel;
	public String averageFeel;
	public String introduce;
	public int status;
	public int isScore;
	public String totalScore;
	public String totalTicket;
	public String average;
	public String createTime;
	public String totalView;
	public String totalComment;
	public int isFirstImage;
	public String voice;
	public String voiceTime;

    public int totalLike;
    public int totalDislike;
	@Override
	public boolean equals(Object o) {

		boolean result = false;
		if (o != null && o instanceof ImageItemBean) {
			ImageItemBean ib = (ImageItemBean) o;
			// Reference check first; for example, "12" and a separately built "12" fail here but
			// pass the equals check below.
			if (id == ib.id) {
				result = true;
			} else if (id != null && ib.id != null && id.equals(ib.id)){
				result = true;
			}
		}

		return result;
	}

}
