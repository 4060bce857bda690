/*
 * Describes one exercise word with its syllable count and owning exercise ID, for AMF3 output
 * only.
 */
package com.draratia.flex.remotes;

import org.renraren.io.amf3.IDataInput;
import org.renraren.io.amf3.IDataOutput;
import org.renraren.io.amf3.IExternalizable;

public class ExerciseWordSpecifics implements IExternalizable
{
	private int fWordID;
	private String fWord;
	private int fSyllables;
	private int fExerciseID;
	
	public void setWordID(int WordID)
	{
		fWordID = WordID;
	}
	
	public int getWordID()
	{
		return fWordID;
	}
	
	public void setWord(String Word)
	{
		fWord = Word;
	}
	
	public String getWord()
	{
		return fWord;
	}
	
	public void setSyllables(int Syllables)
	{
		fSyllables = Syllables;
	}
	
	public int getSyllables()
	{
		return fSyllables;
	}
	
	public void setExerciseID(int ExerciseID)
	{
		fExerciseID = ExerciseID;
	}
	
	public int getExerciseID()
	{
		return fExerciseID;
	}
	
	/**
	 * Nothing is read, so a decoded instance keeps its defaults of 0 and null.
	 */
	public void readExternal(IDataInput input)
	{
		// not required.
	}
	
	/**
	 * The reader must expect this order: word ID, word, syllables, exercise ID.
	 */
	public void writeExternal(IDataOutput output)
	{
		output.writeInt(fWordID);
		output.writeUTF(fWord);
		output.writeInt(fSyllables);
		output.writeInt(fExerciseID);
	}
}
