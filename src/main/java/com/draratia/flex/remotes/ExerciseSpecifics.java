/*
 * Describes one exercise for AMF3 output and keeps its syllabic duration rounded to two decimal
 * places. Only writeExternal does anything on the wire.
 */
package com.draratia.flex.remotes;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.renraren.io.amf3.IDataInput;
import org.renraren.io.amf3.IDataOutput;
import org.renraren.io.amf3.IExternalizable;

public class ExerciseSpecifics implements IExternalizable
{
	private int fExerciseID;
	private String fName;
	private String fDescription;
	private Double fSyllabicDuration = 0.0;
	private int fExerciseType;
	/**
	 * Locale.ROOT fixes the decimal separator as '.', so new Double can parse the formatted text;
	 * for example 0.4567 formats as "0.46" and is stored as 0.46.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

	public ExerciseSpecifics()
	{
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
	}
	
	public void setExerciseID(int ExerciseID)
	{
		fExerciseID = ExerciseID;
	}
	
	public int getExerciseID()
	{
		return fExerciseID;
	}
	
	public String getName()
	{
		return fName;
	}
	
	public void setName(String Name)
	{
		fName = Name;
	}
	
	public String getDescription()
	{
		return fDescription;
	}
	
	public void setDescription(String Description)
	{
		fDescription = Description;
	}
	
	public double getSyllabicDuration()
	{
		// The value passes through the same two-place format again when read.
		return new Double(df.format(fSyllabicDuration));
	}
	
	public void setSyllabicDuration(double Duration)
	{
		fSyllabicDuration = new Double(df.format(Duration));
	}
	
	public int getExerciseType()
	{
		return fExerciseType;
	}
	
	public void setExerciseType(int Type)
	{
		fExerciseType = Type;
	}
	
	/**
	 * Empty, so decoding leaves every field as it was.
	 */
	public void readExternal(IDataInput input)
	{
		// do nothing
	}
	
	public void writeExternal(IDataOutput output)
	{
		output.writeInt(fExerciseID);
		output.writeUTF(fName);
		output.writeUTF(fDescription);
		output.writeDouble(fSyllabicDuration);
		output.writeInt(fExerciseType);
	}
}
