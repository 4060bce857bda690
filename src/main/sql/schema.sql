-- draratia: the tables that DataAccess reads and writes (database ssi_data); safe to load again.
CREATE TABLE IF NOT EXISTS users (
  UserID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Username VARCHAR(64) NOT NULL UNIQUE,
  -- "salt:hash" in Base64 (PBKDF2 with HMAC-SHA256), checked at login; NULL until a password is set
  Password VARCHAR(255) CHARACTER SET utf8mb4 COLLATE utf8mb4_nopad_bin NULL,
  FirstName VARCHAR(64) NOT NULL DEFAULT '',
  LastName VARCHAR(64) NOT NULL DEFAULT '',
  Enabled BOOLEAN NOT NULL DEFAULT FALSE,
  Nickname VARCHAR(64) NOT NULL DEFAULT '',
  Gender INT NOT NULL DEFAULT 0,
  Hairstyle INT NOT NULL DEFAULT 0,
  SkinColor INT NOT NULL DEFAULT 0,
  OutfitColor INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS exercises (
  ExerciseID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Name VARCHAR(100) NOT NULL,
  Description VARCHAR(255) NOT NULL DEFAULT '',
  SyllabicDuration DOUBLE NOT NULL DEFAULT 0,
  ExerciseType INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS exercise_words (
  WordID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ExerciseID INT NOT NULL,
  Text VARCHAR(100) NOT NULL,
  SyllableCount INT NOT NULL DEFAULT 1,
  KEY (ExerciseID)
);

CREATE TABLE IF NOT EXISTS user_wordscores (
  WordScoreID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  UserID INT NOT NULL,
  WordID INT NOT NULL,
  Score INT NOT NULL,
  KEY (UserID)
);

-- sample exercises and words
INSERT IGNORE INTO exercises (ExerciseID, Name, Description, SyllabicDuration, ExerciseType) VALUES
  (1, 'Two syllables', 'Say each word slowly', 0.5, 1),
  (2, 'Three syllables', 'Say each word evenly', 0.4, 1);
INSERT IGNORE INTO exercise_words (WordID, ExerciseID, Text, SyllableCount) VALUES
  (1, 1, 'apple', 2),
  (2, 1, 'water', 2),
  (3, 2, 'banana', 3);
