/*
 * Names each user interaction that gets logged. ParametersBean files every constant under a page
 * group and stores the constant's name as parentOpration, so renaming a constant changes the
 * logged value.
 */
package com.norritor.bean.json.report;

public enum Actions {
	filtration,
	tablabel,
	clickhead,
	clickAttention,
	clickScore,
	clickShare,
	clickComment,
	clickGrade,
	clickSound,
	clickPicture,
	clickReport,
	clickLeftContent,
	clickRebackComment,
	clickSupportlist,
	showHot,
	clickActievty,
	clickPublick,
	clickCamera,
	clickAlbum,
	TakePhotoOK,
	ClipPictureOK,
	SecectPictureOK,
	PublicPictureOK,
	notificationShow,
	notificationPageJump,
	clickCommutionList,
	clickAttentionList,
	clickAttentionListChat,
	clickChat,
	ChatInHeimingdan,
	ChatIneport,
	clickmyattention,
	clickAttentionMe,
	clickSetting,
	clickDelete,
	clickGuestAttention,
	clickGuestPicture
}
