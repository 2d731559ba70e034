-- The user's own teams database ("teams_2025", FantaDbProvider): empty tables, shipped as an asset
-- (assets/databases/teams_2025, built by tools/sqldb.py). Columns are the ones TeamRepository reads
-- and writes; team_options keeps option and value as its 3rd and 4th columns (read by position).
CREATE TABLE teams (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, emblemtype INTEGER,
    emblemprimarycolor TEXT, emblemsecondarycolor TEXT, date TEXT);
CREATE TABLE team_options (id INTEGER PRIMARY KEY AUTOINCREMENT, team INTEGER, option TEXT, value TEXT);
CREATE TABLE team_players (id INTEGER PRIMARY KEY AUTOINCREMENT, userteam INTEGER, name TEXT, role TEXT,
    team TEXT, value INTEGER);
CREATE TABLE team_lineups (id INTEGER PRIMARY KEY AUTOINCREMENT, team INTEGER, day INTEGER, formation TEXT,
    total REAL);
CREATE TABLE team_lineup_players (id INTEGER PRIMARY KEY AUTOINCREMENT, lineup INTEGER, player TEXT,
    role TEXT, used INTEGER, mark REAL, fmark REAL);
