/*
 * Holds a user's avatar choices, a nickname plus four numeric picks, as the user data code loads
 * and saves them, and converts them to and from AMF3 through IExternalizable.
 */
package com.draratia.flex.remotes;

import org.renraren.io.amf3.IDataInput;
import org.renraren.io.amf3.IDataOutput;
import org.renraren.io.amf3.IExternalizable;

public class CustomizationOptions implements IExternalizable
{
	private String fNickName;
	private int fGender;
	private int fHairStyle;
	private int fSkinColor;	
	private int fOutfitColor;

	public CustomizationOptions()
	{
		// nothing to initialize in here
	}

	public String getNickname()
	{
		return fNickName;
	}
	
	public void setNickName(String Nickname)
	{
		fNickName = Nickname;
	}
	
	/**
	 * @return the hairStyle
	 */
	public int getHairStyle()
	{
		return fHairStyle;
	}

	/**
	 * @param HairStyle the hairStyle to set
	 */
	public void setHairStyle(int HairStyle)
	{
		fHairStyle = HairStyle;
	}
	
	public int getSkinColor()
	{
		return fSkinColor;
	}

	public void setSkinColor(int SkinColor)
	{
		fSkinColor = SkinColor;
	}
	
	public int getOutfitColor()
	{
		return fOutfitColor;
	}

	public void setOutfitColor(int OutfitColor)
	{
		fOutfitColor = OutfitColor;
	}

	/**
	 * @return the gender
	 */
	public int getGender()
	{
		return fGender;
	}

	/**
	 * @param Gender the gender to set
	 */
	public void setGender(int Gender)
	{
		fGender = Gender;
	}

	/**
	 * Reads in the order nickname, gender, skin color, hairstyle, outfit color. writeExternal must
	 * keep the same order, which differs from the order the setters and database columns use.
	 */
	public void readExternal(IDataInput Input)
	{
		fNickName = Input.readUTF();
		fGender = Input.readInt();
		fSkinColor = Input.readInt();
		fHairStyle = Input.readInt();
		fOutfitColor = Input.readInt();
	}
	
	public void writeExternal(IDataOutput Output)
	{
		Output.writeUTF(fNickName);
		Output.writeInt(fGender);
		Output.writeInt(fSkinColor);
		Output.writeInt(fHairStyle);
		Output.writeInt(fOutfitColor);
	}
}
