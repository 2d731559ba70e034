-- Schema of a season database (SeasonDatabase, one file per year named after it), as TeamRepository's
-- queries read it: players, the calendar (games) and one marks table per source, plus the
-- provisional marks of the day being played (temp_marks_<source>). Rows of a season are in <year>.sql.
CREATE TABLE players (id INTEGER PRIMARY KEY, name TEXT, team TEXT, role TEXT, value INTEGER,
    transferred INTEGER DEFAULT 0, playmaker INTEGER DEFAULT 0);
CREATE TABLE games (id INTEGER PRIMARY KEY, day INTEGER, home TEXT, away TEXT, homegoals INTEGER,
    awaygoals INTEGER);
CREATE TABLE marks_corriere (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE marks_gazzetta (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE marks_fantagazzetta (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE marks_social (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE temp_marks_corriere (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE temp_marks_gazzetta (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE temp_marks_fantagazzetta (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
CREATE TABLE temp_marks_social (id INTEGER PRIMARY KEY, player INTEGER, day INTEGER, team TEXT,
    mark REAL, fmark REAL, goal INTEGER DEFAULT 0, penalty INTEGER DEFAULT 0, assist INTEGER DEFAULT 0,
    gotgoal INTEGER DEFAULT 0, spenalty INTEGER DEFAULT 0, mpenalty INTEGER DEFAULT 0, owngoal INTEGER DEFAULT 0,
    ycard INTEGER DEFAULT 0, rcard INTEGER DEFAULT 0, enter INTEGER DEFAULT 0, exit INTEGER DEFAULT 0,
    wingoal INTEGER DEFAULT 0, drawgoal INTEGER DEFAULT 0);
