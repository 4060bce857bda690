/*
 * Holds one user's score for one exercise word. The database fills it for listing, and AMF3 input
 * fills it for submission; the three numbers readExternal takes in are the ones submitWordScore
 * stores.
 */
package com.draratia.flex.remotes;

import org.renraren.io.amf3.IDataInput;
import org.renraren.io.amf3.IDataOutput;
import org.renraren.io.amf3.IExternalizable;

public class ExerciseWordScore implements IExternalizable
{
	private int fUserID;
	private int fExerciseWordID;
	private int fWordScore;
	private String fWordText;
	private String fExerciseDescription;
	
	public void setUserID(int UserID)
	{
		fUserID = UserID;
	}
	
	public int getUserID()
	{
		return fUserID;
	}
	
	public void setExerciseWordID(int WordID)
	{
		fExerciseWordID = WordID;
	}
	
	public int getExerciseWordID()
	{
		return fExerciseWordID;
	}
	
	public void setWordScore(int Score)
	{
		fWordScore = Score;
	}
	
	public int getWordScore()
	{
		return fWordScore;
	}
	
	public void setWordText(String WordText)
	{
		fWordText = WordText;
	}
	
	public String getWordText()
	{
		return fWordText;
	}
	
	public void setExerciseDescription(String Description)
	{
		fExerciseDescription = Description;
	}
	
	/**
	 * Reads only the three ints, leaving word text and description null, while writeExternal also
	 * writes both strings after the ints, so the two directions use different layouts.
	 */
	public void readExternal(IDataInput input)
	{
		fUserID = input.readInt();
		fExerciseWordID = input.readInt();
		fWordScore = input.readInt();
	}
	
	public void writeExternal(IDataOutput output)
	{
		output.writeInt(fUserID);
		output.writeInt(fExerciseWordID);
		output.writeInt(fWordScore);
		output.writeUTF(fWordText);
		output.writeUTF(fExerciseDescription);
	}
}
