/*
 * Reads exercises and their words from the database into lists of transfer objects, one object per
 * row. Each method fetches a shared prepared statement from DataAccess by name, binds any
 * parameter, executes it and copies the columns through setters. SQL errors are logged, and the
 * rows read so far are still returned, so an empty list can mean either no rows or a failure.
 */
package com.draratia.data;

import com.draratia.Utility;
import com.draratia.flex.remotes.ExerciseSpecifics;
import com.draratia.flex.remotes.ExerciseWordSpecifics;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

public class ExerciseFunctions {

	DataAccess fDBConn;
	
	public ExerciseFunctions(DataAccess DBConn) {
		fDBConn = DBConn;
	}
	
	public ArrayList<ExerciseWordSpecifics> getExerciseWords(int ExerciseID) {
		ArrayList<ExerciseWordSpecifics> result = new ArrayList<ExerciseWordSpecifics>();

		PreparedStatement stmnt = fDBConn.getStatementFor("getExerciseWords");
		try {
			// Binding the ID overwrites whatever a previous call left on the shared statement.
			stmnt.setInt(1, ExerciseID);

			// execute returns true only when a result set is produced, as a SELECT does; otherwise
			// the list stays empty.
			if (stmnt.execute()) {
				ResultSet rs = stmnt.getResultSet();
				while (rs.next()) {
					ExerciseWordSpecifics tmpWord = new ExerciseWordSpecifics();
					tmpWord.setWordID(rs.getInt("WordID"));
					tmpWord.setWord(rs.getString("Text"));
					tmpWord.setSyllables(rs.getInt("SyllableCount"));

					result.add(tmpWord);
				}			
				rs.close();
			}
		} catch (SQLException sqlex) {
			Utility.log(Level.SEVERE,"Failed retrieving exercise word list : " + sqlex.getMessage());
		}

		return result;
	}
	
	public ArrayList<ExerciseSpecifics> getAllExercises() {
		ArrayList<ExerciseSpecifics> result = new ArrayList<ExerciseSpecifics>();

		PreparedStatement stmnt = fDBConn.getStatementFor("getAllExercises");
		try {
			if (stmnt.execute()) {
				ResultSet rs = stmnt.getResultSet();
				while (rs.next()) {
					ExerciseSpecifics tmpEx = new ExerciseSpecifics();
					tmpEx.setExerciseID(rs.getInt("ExerciseID"));
					tmpEx.setName(rs.getString("Name"));
					tmpEx.setDescription(rs.getString("Description"));
					// The column is read as a double, so fractional durations are kept.
					tmpEx.setSyllabicDuration(rs.getDouble("SyllabicDuration"));
					tmpEx.setExerciseType(rs.getInt("ExerciseType"));
					
					result.add(tmpEx);
				}			
				rs.close();
			}
		} catch (SQLException sqlex) {
			Utility.log(Level.SEVERE,"Failed retrieving exercise details : " + sqlex.getMessage());
		}

		return result;
	}
	
}
