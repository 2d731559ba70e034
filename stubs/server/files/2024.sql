-- Season 2024 rows (on top of season_schema.sql): one club and one day.
INSERT INTO players (id, name, team, role, value) VALUES
 (1, 'Neri', 'Lazio', 'A', 30), (2, 'Sala', 'Lazio', 'C', 15);
INSERT INTO games (id, day, home, away, homegoals, awaygoals) VALUES (1, 1, 'Lazio', 'Roma', 1, 0);
INSERT INTO marks_corriere (id, player, day, team, mark, fmark, goal) VALUES
 (1, 1, 1, 'Lazio', 7, 10, 1), (2, 2, 1, 'Lazio', 6, 6, 0);
