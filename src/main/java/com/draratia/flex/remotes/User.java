package com.draratia.flex.remotes;

import org.renraren.io.amf3.IDataInput;
import org.renraren.io.amf3.IDataOutput;
import org.renraren.io.amf3.IExternalizable;

public class User implements IExternalizable
{
	private String fUsername;
	private String fPassword;
	private String fFirstName;
	private String fLastName;
	private boolean fEnabled;
	private int fUserID;
	
	public User()
	{
		fUserID = -1;
		fUsername = "";
		fPassword = "";
		fFirstName = "";
		fLastName = "";
		fEnabled = false;
	}	
	
	public User(String Username, String Password, String FirstName, String LastName, int UserID, boolean Enabled)
	{
		fUsername = Username;
		fPassword = Password;
		fFirstName = FirstName;
		fLastName = LastName;
		fUserID = UserID;
		fEnabled = Enabled;
	}
	
	/**
	 * @param FirstName the fFirstName to set
	 */
	public void setFirstName(String FirstName)
	{
		fFirstName = FirstName;
	}

	/**
	 * @return the fFirstName
	 */
	public String getFirstName()
	{
		return fFirstName;
	}

	/**
	 * @param LastName the fLastName to set
	 */
	public void setLastName(String LastName)
	{
		fLastName = LastName;
	}

	/**
	 * @return the fLastName
	 */
	public String getLastName()
	{
		return fLastName;
	}
	
	/**
	 * @param Username the fUsername to set
	 */
	public void setUsername(String Username)
	{
		fUsername = Username;
	}

	/**
	 * @return the fUsername
	 */
	public String getUsername()
	{
		return fUsername;
	}
	
	/**
	 * @param Password the fPassword to set
	 */
	public void setPassword(String Password)
	{
		fPassword = Password;
	}

	/**
	 * @return the fPassword
	 */
	public String getPassword()
	{
		return fPassword;
	}
	
	/**
	 * @param Enabled the fEnabled to set
	 */
	public void setEnabled(boolean Enabled)
	{
		fEnabled = Enabled;
	}

	/**
	 * @return the fEnabled
	 */
	public boolean getEnabled()
	{
		return fEnabled;
	}
	
	/**
	 * @param UserID the fUserID to set
	 */
	public void setUserID(int UserID)
	{
		fUserID = UserID;
	}

	/**
	 * @return the fUserID
	 */
	public int getUserID()
	{
		return fUserID;
	}
	
	/**
	 * readExternal for user record
	 */
	public void readExternal(IDataInput Input)
	{
		fUserID = Input.readInt();
		fUsername = Input.readUTF();
		fFirstName = Input.readUTF();
		fLastName = Input.readUTF();
		fPassword = Input.readUTF();
		fEnabled = Input.readBoolean();
	}

	/**
	 * writeExternal for user record
	 */
	public void writeExternal(IDataOutput Output)
	{
		Output.writeInt(fUserID);
		Output.writeUTF(fUsername);
		Output.writeUTF(fFirstName);
		Output.writeUTF(fLastName);
		Output.writeUTF(fPassword);
		Output.writeBoolean(fEnabled);
	}
}
