-- Season 2025 rows (on top of season_schema.sql): two clubs, three days in the calendar, marks of
-- days 1 and 2 from two sources, and provisional marks of day 3 (gazzetta and corriere, the marks screens' default source).
INSERT INTO players (id, name, team, role, value, transferred, playmaker) VALUES
 (1, 'Rossi', 'Roma', 'P', 18, 0, 0), (2, 'Bianchi', 'Roma', 'D', 12, 0, 0),
 (3, 'Verdi', 'Roma', 'C', 20, 0, 1), (4, 'Neri', 'Roma', 'A', 35, 0, 0),
 (5, 'Gallo', 'Milan', 'P', 16, 0, 0), (6, 'Conti', 'Milan', 'D', 10, 0, 0),
 (7, 'Ferri', 'Milan', 'C', 22, 1, 0), (8, 'Greco', 'Milan', 'A', 40, 0, 0);
INSERT INTO games (id, day, home, away, homegoals, awaygoals) VALUES
 (1, 1, 'Roma', 'Milan', 2, 1), (2, 2, 'Milan', 'Roma', 0, 0), (3, 3, 'Roma', 'Milan', NULL, NULL);
INSERT INTO marks_corriere (id, player, day, team, mark, fmark, goal, assist, gotgoal, ycard) VALUES
 (1, 1, 1, 'Roma', 6.5, 5.5, 0, 0, 1, 0), (2, 2, 1, 'Roma', 6, 6, 0, 1, 0, 0),
 (3, 3, 1, 'Roma', 7, 8, 0, 1, 0, 0), (4, 4, 1, 'Roma', 7.5, 11.5, 2, 0, 0, 1),
 (5, 5, 1, 'Milan', 5.5, 3.5, 0, 0, 2, 0), (6, 6, 1, 'Milan', 5, 5, 0, 0, 0, 1),
 (7, 7, 1, 'Milan', 6, 6, 0, 0, 0, 0), (8, 8, 1, 'Milan', 6.5, 9.5, 1, 0, 0, 0),
 (9, 1, 2, 'Roma', 7, 7, 0, 0, 0, 0), (10, 2, 2, 'Roma', 6.5, 6.5, 0, 0, 0, 0),
 (11, 3, 2, 'Roma', 6, 6, 0, 0, 0, 0), (12, 4, 2, 'Roma', 5.5, 5.5, 0, 0, 0, 0),
 (13, 5, 2, 'Milan', 6.5, 6.5, 0, 0, 0, 0), (14, 6, 2, 'Milan', 6, 6, 0, 0, 0, 0),
 (15, 8, 2, 'Milan', 5, 5, 0, 0, 0, 1);
INSERT INTO marks_gazzetta (id, player, day, team, mark, fmark, goal, assist, gotgoal, ycard) VALUES
 (1, 1, 1, 'Roma', 6, 5, 0, 0, 1, 0), (2, 4, 1, 'Roma', 7, 11, 2, 0, 0, 1),
 (3, 8, 1, 'Milan', 6.5, 9.5, 1, 0, 0, 0), (4, 4, 2, 'Roma', 6, 6, 0, 0, 0, 0);
INSERT INTO temp_marks_gazzetta (id, player, day, team, mark, fmark, goal) VALUES
 (1, 4, 3, 'Roma', 7, 10, 1), (2, 8, 3, 'Milan', 6, 6, 0);
INSERT INTO temp_marks_corriere (id, player, day, team, mark, fmark, goal, assist, ycard) VALUES
 (1, 1, 3, 'Roma', 6, 6, 0, 0, 0), (2, 3, 3, 'Roma', 6.5, 7.5, 0, 1, 0), (3, 4, 3, 'Roma', 7, 10, 1, 0, 0),
 (4, 5, 3, 'Milan', 6, 6, 0, 0, 0), (5, 8, 3, 'Milan', 6, 5.5, 0, 0, 1),
 (6, 2, 3, 'Roma', 6, 6, 0, 0, 0), (7, 9, 3, 'Roma', 5.5, 5.5, 0, 0, 0), (8, 10, 3, 'Roma', 6.5, 6.5, 0, 0, 0),
 (9, 6, 3, 'Milan', 6, 5.5, 0, 0, 1), (10, 11, 3, 'Milan', 5, 5, 0, 0, 0), (11, 12, 3, 'Roma', 6, 6, 0, 0, 0),
 (12, 7, 3, 'Milan', 6.5, 7.5, 0, 1, 0), (13, 13, 3, 'Milan', 5.5, 5.5, 0, 0, 0), (14, 14, 3, 'Milan', 6, 6, 0, 0, 0),
 (15, 15, 3, 'Milan', 6.5, 9.5, 1, 0, 0);
-- More players of the two clubs, so that a day's marks fill every formation of the best eleven.
INSERT INTO players (id, name, team, role, value, transferred, playmaker) VALUES
 (9, 'Marchi', 'Roma', 'D', 6, 0, 0), (10, 'Lombardi', 'Roma', 'D', 8, 0, 0), (11, 'Fontana', 'Milan', 'D', 7, 0, 0),
 (12, 'Sala', 'Roma', 'C', 9, 0, 0), (13, 'Villa', 'Milan', 'C', 11, 0, 0), (14, 'Serra', 'Milan', 'C', 7, 0, 0),
 (15, 'Riva', 'Milan', 'A', 15, 0, 0);
-- The live screens' Roma scorer, whose stats the match detail opens.
INSERT INTO players (id, name, team, role, value, transferred, playmaker) VALUES (16, 'FERRARI', 'Roma', 'P', 10, 0, 0);
