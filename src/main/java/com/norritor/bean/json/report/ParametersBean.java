/*
 * One logged user action. The Actions constructor picks a page group and keeps the constant's
 * name. The four-argument form calls it first, then adds sex, type and a sub-operation. equals and
 * hashCode compare every field, so two entries match only when all six agree.
 */
package com.norritor.bean.json.report;

public class ParametersBean {
	public ParametersBean(){
		
	}
	public ParametersBean(Actions action){
		// Every case overwrites this default, and every current constant has a case, so "square"
		// is only the fallback for a constant added without one; a null action makes the switch
		// throw a NullPointerException.
		String page ="square";
		switch(action){
		case filtration:
		case tablabel:
		case clickhead:
		case clickAttention:
		case clickScore:
		case clickShare:
		case clickComment:
		case clickGrade:
		case clickSound:
		case clickPicture: {
			page ="square";
			break;
		}

		case clickReport:
		case clickLeftContent:
		case clickRebackComment:
		case clickSupportlist:{
			page = "detial";
			break;
		}

		case showHot:
		case clickActievty: {
			page = "hot";
			break;
		}

		case clickPublick:
		case clickCamera:
		case clickAlbum:
		case TakePhotoOK:
		case ClipPictureOK:
		case SecectPictureOK:
		case PublicPictureOK:{
			page = "public";
			break;
		}
		
		case notificationShow:
		case notificationPageJump:
		case clickCommutionList:
		case clickAttentionList:
		case clickAttentionListChat:
		case clickChat:
		case ChatInHeimingdan:
		case ChatIneport: {
			page = "message";
			break;
		}

		case clickmyattention:
		case clickAttentionMe:
		case clickSetting:
		case clickDelete: {
			page = "me";
			break;
		}

		case clickGuestAttention:
		case clickGuestPicture:{
			page = "guest";
			break;
		}
		}
		this.Contentpage = page;
		// The enum's toString gives the constant name, e.g. Actions.PublicPictureOK yields
		// Contentpage "public" and parentOpration "PublicPictureOK".
		this.parentOpration = action.toString();
	}
	public ParametersBean(Actions action,String sex,String type,String lowerOpration){
		// The page mapping runs first; lowerOpration then goes into page, while Contentpage keeps
		// the group chosen from the action.
		this(action);
		this.sex = sex;
		this.type = type;
		this.page = lowerOpration;
	}
	/**
	 * count starts at 1 and takes part in equals and hashCode, so otherwise identical entries with
	 * different counts are not equal.
	 */
	public int count = 1;
	public String Contentpage;
	public String page;
	public String parentOpration;
    public String sex;
    public String type;
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the same six fields that equals compares into the usual 31-multiplier hash, with a
		// null field adding 0, so equal objects always hash alike.
		result = prime * result + ((Contentpage == null) ? 0 : Contentpage.hashCode());
		result = prime * result + count;
		result = prime * result + ((page == null) ? 0 : page.hashCode());
		result = prime * result + ((parentOpration == null) ? 0 : parentOpration.hashCode());
		result = prime * result + ((sex == null) ? 0 : sex.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class comparison means a subclass instance is never equal to a plain ParametersBean,
		// even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		ParametersBean other = (ParametersBean) obj;
		if (Contentpage == null) {
			if (other.Contentpage != null)
				return false;
		} else if (!Contentpage.equals(other.Contentpage))
			return false;
		if (count != other.count)
			return false;
		if (page == null) {
			if (other.page != null)
				return false;
		} else if (!page.equals(other.page))
			return false;
		if (parentOpration == null) {
			if (other.parentOpration != null)
				return false;
		} else if (!parentOpration.equals(other.parentOpration))
			return false;
		if (sex == null) {
			if (other.sex != null)
				return false;
		} else if (!sex.equals(other.sex))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
