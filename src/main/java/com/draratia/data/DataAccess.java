/*
 * Keeps one JDBC connection and a map of prepared statements keyed by name, so other classes fetch
 * ready-made queries by name instead of writing SQL. The constructor loads the driver, builds a
 * URL that carries the user and password as query parameters, and connects. Each new connection
 * also re-prepares every statement. getStatementFor reconnects first when the connection is null
 * or closed. Failures are logged rather than thrown: when connecting fails, the map holds no
 * statements and getStatementFor returns null.
 */
package com.draratia.data;

import com.draratia.Utility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

public class DataAccess {
	/**
	 * Null until the first successful connect, and replaced whenever it is found closed.
	 */
	private Connection fDBConn;
	private String fJDBC_URL;
	/**
	 * All statements belong to fDBConn and are rebuilt together on each new connection, so a
	 * statement fetched earlier stays tied to the connection that was current then.
	 */
	private HashMap<String, PreparedStatement> fStatements;

	public DataAccess(String DBName, String DBHost, int DBPort, String DBUser,
			String DBPassword) {
		try {
			// Loading the driver class registers it with DriverManager, so the jdbc:mysql URL
			// below can be resolved.
			Class.forName("com.mysql.jdbc.Driver").newInstance();

			// setup db connection url
			fJDBC_URL = "jdbc:mysql://" + DBHost + ":" + DBPort + "/" + DBName + "?user="
					+ DBUser + "&password=" + DBPassword;

			// setup datastructure for prepared statements
			fStatements = new HashMap<String, PreparedStatement>();

			// initiate db connection
			_reconnectDB();
			
		} catch (Exception ex) {
			Utility.log(Level.SEVERE,
					"An error occured while setting up the database connection, and registering the runtime cleanup handler: "
							+ ex.getMessage());
		}
	}
	
	/**
	 * Does nothing while the connection is open; otherwise it opens a new one and re-prepares all
	 * statements. getStatementFor calls it before every lookup.
	 */
	public void _reconnectDB() {
		try {
			if ((fDBConn == null) || fDBConn.isClosed()) {
				fDBConn = DriverManager.getConnection(fJDBC_URL);

				// Prepared statements are bound to the connection that made them, so they must be
				// rebuilt for the new one.
				_prepareStatements();
			}
		} catch (SQLException sqlex) {
			Utility.log(Level.SEVERE, "An error occured while initiating a database connection: " + sqlex.getMessage());
		}
	}

	/**
	 * First closes and drops the statements of the previous connection, then prepares the fixed
	 * set under their lookup names. An exception stops at the failing statement, so only the
	 * statements prepared before it stay in the map.
	 */
	private void _prepareStatements() {
		String StmntName = "";
		PreparedStatement Stmnt = null;
		try {
			// clean any open statements
			if (fStatements.size() > 0) {
				for (int i = 0; i < fStatements.size(); i++) {
					Collection<PreparedStatement> items = fStatements.values();
					for (PreparedStatement stmntItem : items)
						stmntItem.close();
				}
				fStatements.clear();
			}

			// SELECT data query
			Stmnt = fDBConn
					.prepareStatement("SELECT UserID, Username, Password, FirstName, LastName, Enabled FROM users WHERE Username=?");
			fStatements.put("getUserByLoginDetails", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("SELECT UserID, Username, FirstName, LastName, Enabled FROM users");
			fStatements.put("getAllUsers", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("SELECT UserID, Username, Password, FirstName, LastName, Enabled FROM users WHERE UserID=?");
			fStatements.put("getUserByID", Stmnt);

			// write data queries
			Stmnt = fDBConn
					.prepareStatement("INSERT INTO users (Username, Enabled, FirstName, LastName) VALUES(?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			// Because this statement was prepared with RETURN_GENERATED_KEYS, a caller can read
			// the new row's generated key through getGeneratedKeys after executing it.
			fStatements.put("addUser", Stmnt);

			Stmnt = fDBConn.prepareStatement("DELETE FROM users WHERE UserID=?");
			fStatements.put("deleteUser", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("UPDATE users SET Username=?, Enabled=?, FirstName=?, LastName=? WHERE UserID=?");
			fStatements.put("updateUser", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("UPDATE users SET Password=? WHERE Userid=?");
			fStatements.put("updateUserPassword", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("UPDATE users SET Nickname=?, Gender=?, Hairstyle=?, SkinColor=?, OutfitColor=? WHERE UserID=?");
			fStatements.put("saveCustomizationOptions", Stmnt);
			
			Stmnt = fDBConn
					.prepareStatement("INSERT INTO user_wordscores (UserID, Score, WordID) VALUES(?, ?, ?)");
			fStatements.put("submitWordScore", Stmnt);
			
			Stmnt = fDBConn
					.prepareStatement("SELECT Nickname, Gender, Hairstyle, SkinColor, OutfitColor FROM users WHERE UserID=?");
			fStatements.put("loadCustomizationOptions", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("SELECT ExerciseID, Name, Description, SyllabicDuration, ExerciseType FROM exercises");
			fStatements.put("getAllExercises", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("SELECT WordID, Text, SyllableCount FROM exercise_words WHERE ExerciseID=?");
			fStatements.put("getExerciseWords", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("SELECT count(WordID) FROM user_wordscores WHERE UserID=?");
			// Despite the lookup name, this query only returns how many word scores the given user
			// has.
			fStatements.put("canDeleteUser", Stmnt);

			Stmnt = fDBConn
					.prepareStatement("SELECT WordScoreID, Score, user_wordscores.WordID, UserID, `Text`, Name FROM user_wordscores LEFT JOIN exercise_words ON user_wordscores.WordID=exercise_words.WordID LEFT JOIN exercises ON exercise_words.ExerciseID=exercises.ExerciseID WHERE UserID=?");
			// The left joins keep scores whose word or exercise row is missing; Text and Name are
			// then null.
			fStatements.put("getUserWordScores", Stmnt);
			
		} catch (Exception ex) {
			Utility.log(Level.SEVERE,
					"Errors occured while preparing statement [" + StmntName
							+ "] : " + ex.getMessage());
		}
	}
	
	/**
	 * Returns null for any name not registered in _prepareStatements. Each name maps to one shared
	 * instance, so parameters set by one caller remain until the next caller overwrites them.
	 */
	public PreparedStatement getStatementFor(String SQLStatement) {
		//ensure that db connection is still live
		_reconnectDB();

		return fStatements.get(SQLStatement);
	}
	
}
