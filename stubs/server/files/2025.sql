-- Season 2025 rows (on top of season_schema.sql): two clubs, the games of the played days 1 and 2 (the calendar holds
-- played days only: the day being played is the one after), marks of days 1 and 2 from two sources, and provisional
-- marks of day 3 (gazzetta and corriere, the marks screens' default source).
INSERT INTO players (id, name, team, role, value, transferred, playmaker) VALUES
 (1, 'Rossi', 'Roma', 'P', 18, 0, 0), (2, 'Bianchi', 'Roma', 'D', 12, 0, 0),
 (3, 'Verdi', 'Roma', 'C', 20, 0, 1), (4, 'Neri', 'Roma', 'A', 35, 0, 0),
 (5, 'Gallo', 'Milan', 'P', 16, 0, 0), (6, 'Conti', 'Milan', 'D', 10, 0, 0),
 (7, 'Ferri', 'Milan', 'C', 22, 1, 0), (8, 'Greco', 'Milan', 'A', 40, 0, 0);
INSERT INTO games (id, day, home, away, homegoals, awaygoals) VALUES
 (1, 1, 'Roma', 'Milan', 2, 1), (2, 2, 'Milan', 'Roma', 0, 0);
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
-- The players the live matches, the leagues' rosters, lineups, market and auction name, with their clubs' games of
-- days 1 and 2 and a few corriere marks (Bianchi FC's squad beside them).
INSERT INTO players (id, name, team, role, value, transferred, playmaker) VALUES
 (17, 'GALLI', 'Inter', 'D', 18, 0, 0), (18, 'BRUNO', 'Inter', 'C', 14, 0, 0), (19, 'DE LUCA', 'Inter', 'A', 12, 0, 0),
 (20, 'MARINO', 'Milan', 'C', 25, 0, 0), (21, 'RICCI', 'Torino', 'C', 14, 0, 0), (22, 'ESPOSITO', 'Lazio', 'A', 33, 0, 0),
 (23, 'COLOMBO', 'Napoli', 'A', 40, 0, 0), (24, 'ROSSETTI', 'Atalanta', 'P', 12, 0, 0), (25, 'CONTI', 'Bologna', 'D', 9, 0, 0),
 (26, 'SANTORO', 'Torino', 'P', 6, 0, 0), (27, 'GIORDANO', 'Torino', 'D', 11, 0, 0), (28, 'LOMBARDO', 'Bologna', 'D', 9, 0, 0),
 (29, 'BARONE', 'Napoli', 'D', 8, 0, 0), (30, 'PALUMBO', 'Atalanta', 'D', 7, 0, 0), (31, 'MARINI', 'Lazio', 'D', 6, 0, 0),
 (32, 'PELLEGRINO', 'Napoli', 'C', 13, 0, 0), (33, 'CARBONE', 'Atalanta', 'C', 11, 0, 0), (34, 'GUERRA', 'Bologna', 'C', 9, 0, 0),
 (35, 'DONATI', 'Torino', 'C', 7, 0, 0), (36, 'MARTINELLI', 'Bologna', 'A', 15, 0, 0);
INSERT INTO games (id, day, home, away, homegoals, awaygoals) VALUES
 (3, 1, 'Inter', 'Lazio', 1, 1), (4, 1, 'Napoli', 'Atalanta', 2, 1), (5, 1, 'Torino', 'Bologna', 1, 0),
 (6, 2, 'Atalanta', 'Inter', 0, 2), (7, 2, 'Lazio', 'Napoli', 1, 0), (8, 2, 'Bologna', 'Torino', 2, 2);
INSERT INTO marks_corriere (id, player, day, team, mark, fmark, goal, assist, gotgoal, ycard) VALUES
 (16, 17, 1, 'Inter', 6.5, 9.5, 1, 0, 0, 0), (17, 18, 1, 'Inter', 6, 6, 0, 0, 0, 0), (18, 22, 1, 'Lazio', 6.5, 9.5, 1, 0, 0, 0),
 (19, 23, 1, 'Napoli', 7, 10, 1, 0, 0, 0), (20, 24, 1, 'Atalanta', 5.5, 3.5, 0, 0, 2, 0), (21, 21, 1, 'Torino', 6.5, 7.5, 0, 1, 0, 0),
 (22, 25, 1, 'Bologna', 5.5, 5, 0, 0, 0, 1), (23, 20, 1, 'Milan', 6, 6, 0, 0, 0, 0),
 (24, 17, 2, 'Inter', 6, 6, 0, 0, 0, 0), (25, 18, 2, 'Inter', 6.5, 7.5, 0, 1, 0, 0), (26, 19, 2, 'Inter', 6.5, 6.5, 0, 0, 0, 0),
 (27, 24, 2, 'Atalanta', 6, 4, 0, 0, 2, 0), (28, 22, 2, 'Lazio', 6, 6, 0, 0, 0, 0), (29, 23, 2, 'Napoli', 5.5, 5, 0, 0, 0, 1),
 (30, 21, 2, 'Torino', 6, 6, 0, 0, 0, 0), (31, 25, 2, 'Bologna', 6, 6, 0, 0, 0, 0), (32, 20, 2, 'Milan', 6, 6, 0, 0, 0, 0),
 (33, 16, 2, 'Roma', 6, 6, 0, 0, 0, 0);
