/*
 * Moves user accounts, avatar customization choices and per-word exercise scores between the
 * database and the remote transfer objects. Every public method takes a named prepared statement
 * from the shared DataAccess, binds parameters by position, runs it and maps rows into User,
 * CustomizationOptions or ExerciseWordScore objects. SQL errors are logged and answered with a
 * fallback (empty list, false, null or a default User) rather than thrown. Passwords are stored as
 * salted PBKDF2 strings: hashPassword builds them when a password changes, and passwordMatches
 * checks them at login.
 */
package com.draratia.data;

import com.draratia.Utility;
import com.draratia.flex.remotes.CustomizationOptions;
import com.draratia.flex.remotes.ExerciseWordScore;
import com.draratia.flex.remotes.User;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.Level;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserFunctions
{
	private DataAccess fDBConn;
	
	public UserFunctions(DataAccess DBConn)
	{
		fDBConn = DBConn;
	}
	
	public ArrayList<User> getAllUsers()
	{
		ArrayList<User> tmp = new ArrayList<User>();
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("getAllUsers");
		
		try
		{
			// execute returns true only when the statement yields a result set; otherwise the list
			// stays empty, as it also does after a logged SQLException.
			if(stmnt.execute())
			{
				ResultSet rs = stmnt.getResultSet();
				
				while(rs.next())
				{
					User tmpUser = new User();
					
					// The password column is not read, so each listed User keeps the empty
					// password set by its constructor.
					tmpUser.setUserID(rs.getInt("UserID"));
					tmpUser.setUsername(rs.getString("Username"));
					tmpUser.setFirstName(rs.getString("FirstName"));
					tmpUser.setLastName(rs.getString("LastName"));
					tmpUser.setEnabled(rs.getBoolean("Enabled"));
					
					tmp.add(tmpUser);
				}
				
				rs.close();
			}
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed retrieving user listings : " + sqlex.getMessage());
		}
		
		return tmp;
	}
	
	/**
	 * Returns the matching user with its password cleared, or a User with ID -1 and username
	 * "invalid" when no row exists or the password does not match. If the query throws or yields
	 * no result set, the default-constructed User comes back instead, also with ID -1 but with an
	 * empty username.
	 */
	public User getUserByLoginDetails(String Username, String Password)
	{
		User tmp = new User();
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("getUserByLoginDetails");
		
		try
		{
			// set the username for lookup; the password is checked against its stored hash
			stmnt.setString(1, Username);
			
			// perform lookup
			if(stmnt.execute())
			{
				ResultSet rs = stmnt.getResultSet();
				
				// A null stored value, or one without a ':', counts as a mismatch inside
				// passwordMatches.
				if(rs.next() && passwordMatches(Password, rs.getString("Password")))
				{
					tmp.setUserID(rs.getInt("UserID"));
					tmp.setUsername(rs.getString("Username"));
					tmp.setFirstName(rs.getString("FirstName"));
					tmp.setLastName(rs.getString("LastName"));
					// Cleared so that the stored hash is not carried back in the returned object.
					tmp.setPassword("");
					tmp.setEnabled(rs.getBoolean("Enabled"));
				}
				// an invalid user so lets return this.
				else
				{
					tmp.setUserID(-1);
					tmp.setUsername("invalid");
					tmp.setPassword("");
					tmp.setEnabled(false);
				}
				
				rs.close();
			}
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to lookup user by login details : " + sqlex.getMessage());
		}
		
		return tmp;
	}
	
	public boolean updateUser(User user)
	{
		boolean result = false;
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("updateUser");
		
		try
		{
			// Positions must follow the placeholders of the "updateUser" statement, with the user
			// ID bound last at index 5; true afterwards means only that no SQLException occurred.
			stmnt.setString(1, user.getUsername());
			stmnt.setBoolean(2, user.getEnabled());
			stmnt.setString(3, user.getFirstName());
			stmnt.setString(4, user.getLastName());
			stmnt.setInt(5, user.getUserID());
			
			stmnt.execute();
			result = true;
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to update user details : " + sqlex.getMessage());
		}
		
		return result;
	}
	
	public boolean deleteUser(User user)
	{
		boolean result = false;
		
		// check to make sure we can remove this user.
		if(canDeleteUser(user))
		{
			java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("deleteUser");
			
			try
			{
				stmnt.setInt(1, user.getUserID());
				stmnt.execute();
				result = true;
			}
			catch(SQLException sqlex)
			{
				Utility.log(Level.SEVERE, "Failed to remove user : " + sqlex.getMessage());
			}
		}
		return result;
	}
	
	public User addUser(User user)
	{
		User result = null;
		
		// A positive ID marks a user that is already stored; it is returned unchanged and nothing
		// is inserted.
		if(user.getUserID() > 0)
		{
			return user;
		}
		
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("addUser");
		
		try
		{
			stmnt.setString(1, user.getUsername());
			stmnt.setBoolean(2, user.getEnabled());
			stmnt.setString(3, user.getFirstName());
			stmnt.setString(4, user.getLastName());
			stmnt.execute();
			
			// The returned User is a fresh object that holds only the generated ID, with
			// constructor defaults elsewhere. It keeps ID -1 if no key came back, and it is null
			// if the insert itself throws.
			ResultSet rs = stmnt.getGeneratedKeys();
			
			result = new User();
			
			if(rs.next())
			{
				result.setUserID(rs.getInt(1));	
			}
			
			rs.close();
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to add new user : " + sqlex.getMessage());
		}
		
		return result;
	}
	
	public boolean updateUserPassword(User user)
	{
		boolean result = false;
		// Each call salts with 16 fresh bytes from SecureRandom.getSeed, so saving the same
		// password twice stores different strings. An IllegalStateException from hashPassword is
		// not an SQLException, so it passes out of this method.
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("updateUserPassword");
		
		try
		{
			// set the passwords hash
			stmnt.setString(1, hashPassword(user.getPassword(), SecureRandom.getSeed(16)));
			stmnt.setInt(2, user.getUserID());
			// now execute the statement
			stmnt.execute();
			result = true;
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to update user password : " + sqlex.getMessage());
		}
		
		return result;
	}
	
	public boolean canDeleteUser(User user)
	{
		// Starts true and turns false only when the first column of the first row is above zero;
		// no row leaves it true.
		boolean result = true;
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("canDeleteUser");
		
		try
		{
			// set the id of the user to look for
			stmnt.setInt(1, user.getUserID());
			stmnt.execute();
			
			ResultSet rs = stmnt.getResultSet();
			
			if(rs.next())
			{
				if(rs.getInt(1) > 0)
				{
					result = false;
				}
			}
			
			rs.close();
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to retrieve users customization options : " + sqlex.getMessage());
		}
		
		return result;
	}

	public CustomizationOptions loadCustomizationOptions(User usr)
	{
		CustomizationOptions result = null;
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("loadCustomizationOptions");
		
		try
		{
			// set the id of the user to look for
			stmnt.setInt(1, usr.getUserID());
			
			// run the statement to find out
			if(stmnt.execute())
			{
				ResultSet rs = stmnt.getResultSet();
				
				// Null when the statement yields no result set or throws before this point. With a
				// result set but no row, this empty object is returned, with a null nickname and
				// all numbers at 0.
				result = new CustomizationOptions();
				
				if(rs.next())
				{
					result.setNickName(rs.getString("Nickname"));
					result.setGender(rs.getInt("Gender"));
					result.setHairStyle(rs.getInt("Hairstyle"));
					result.setSkinColor(rs.getInt("SkinColor"));
					result.setOutfitColor(rs.getInt("OutfitColor"));
				}
				
				rs.close();
			}
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to retrieve users customization options : " + sqlex.getMessage());
		}
		
		return result;
	}
	
	public boolean saveCustomizationOptions(User usr, CustomizationOptions Options)
	{
		boolean result = false;
		// The user ID is bound last, at index 6, after the five option values.
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("saveCustomizationOptions");
		
		try
		{
			// set nickname
			stmnt.setString(1, Options.getNickname());
			// set gender
			stmnt.setInt(2, Options.getGender());
			// set hairstyle
			stmnt.setInt(3, Options.getHairStyle());
			// set skincolor
			stmnt.setInt(4, Options.getSkinColor());
			// set outfit color
			stmnt.setInt(5, Options.getOutfitColor());
			// finally user id
			stmnt.setInt(6, usr.getUserID());
			// now execute the statement
			stmnt.execute();

			result = true;
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to save users customization options : " + sqlex.getMessage());
		}
		
		return result;
	}
	
	public void submitWordScore(ExerciseWordScore score)
	{
		// Failures are only logged; because the method is void, the caller gets no sign that the
		// score was not stored.
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("submitWordScore");
		
		try
		{
			stmnt.setInt(1, score.getUserID());
			stmnt.setInt(2, score.getWordScore());
			stmnt.setInt(3, score.getExerciseWordID());
			
			stmnt.execute();
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to retrive user word scores : " + sqlex.getMessage());
		}
	}
	
	public ArrayList<ExerciseWordScore> getUserWordScores(User usr)
	{
		ArrayList<ExerciseWordScore> result = new ArrayList<ExerciseWordScore>();
		java.sql.PreparedStatement stmnt = fDBConn.getStatementFor("getUserWordScores");
		
		try
		{
			//set the user id
			stmnt.setInt(1, usr.getUserID());
			// now execute
			stmnt.execute();
			
			ResultSet rs = stmnt.getResultSet();
			
			while(rs.next())
			{
				ExerciseWordScore tmp = new ExerciseWordScore();
				
				tmp.setExerciseWordID(rs.getInt("WordID"));
				tmp.setWordScore(rs.getInt("Score"));
				// The user ID is copied from the argument, not read from the row.
				tmp.setUserID(usr.getUserID());
				tmp.setWordText(rs.getString("Text"));
				tmp.setExerciseDescription(rs.getString("Name"));
				
				result.add(tmp);
			}
			
			rs.close();
		}
		catch(SQLException sqlex)
		{
			Utility.log(Level.SEVERE, "Failed to retrive user word scores : " + sqlex.getMessage());
		}
		
		return result;
	}

	// a password is kept as "salt:hash" (Base64), the hash being PBKDF2 with HMAC-SHA256 of the password and salt
	private static String hashPassword(String Password, byte[] Salt)
	{
		try
		{
			// 210000 is the PBKDF2 iteration count and 256 the derived key length in bits, which
			// gives a 32-byte hash.
			PBEKeySpec spec = new PBEKeySpec(Password.toCharArray(), Salt, 210000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// Example: a 16-byte salt encodes to 24 Base64 characters and the 32-byte hash to 44,
			// so the stored string has 24 + 1 + 44 = 69 characters.
			return Base64.getEncoder().encodeToString(Salt) + ":" + Base64.getEncoder().encodeToString(hash);
		}
		catch(GeneralSecurityException ex)
		{
			// A missing PBKDF2 algorithm is rethrown unchecked, so callers that catch only
			// SQLException do not handle it.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Re-hashes the candidate with the salt taken from before the first ':' and compares the whole
	 * salt:hash strings with MessageDigest.isEqual, which does not stop at the first differing
	 * byte. A salt part that is not valid Base64 makes the decoder throw IllegalArgumentException.
	 */
	private static boolean passwordMatches(String Password, String Stored)
	{
		if(Password == null || Stored == null || Stored.indexOf(':') < 0)
		{
			return false;
		}
		byte[] salt = Base64.getDecoder().decode(Stored.substring(0, Stored.indexOf(':')));
		return MessageDigest.isEqual(hashPassword(Password, salt).getBytes(), Stored.getBytes());
	}

}
