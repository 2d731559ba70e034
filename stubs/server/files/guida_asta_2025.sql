-- The auction guide database ("guida_asta_2025", GuideDatabase), handed out by the server: its
-- players with the guide's ratings and its clubs with the guide's notes, as TeamRepository and the
-- guide screens read them.
-- Levels on the scales the guide filters use: value 1-10, regular, goals, assists and marks 1-5,
-- discipline 0-3, reliability and injuries 1-3.
CREATE TABLE players (id INTEGER PRIMARY KEY, name TEXT, team TEXT, role TEXT, fakerole TEXT, desc TEXT,
    label TEXT, value INTEGER, regular INTEGER, discipline INTEGER, budget INTEGER, penalties TEXT,
    kicks TEXT, corners TEXT, reliability INTEGER, injuries INTEGER, goals INTEGER, assists INTEGER,
    marks INTEGER, skills TEXT, article TEXT);
CREATE TABLE teams (id INTEGER PRIMARY KEY, name TEXT, desc TEXT, coach TEXT, coach_desc TEXT,
    formation TEXT, target TEXT, regulars TEXT, suggested TEXT, surprises TEXT, discouraged TEXT,
    uncertains TEXT);
INSERT INTO players VALUES
 (1, 'Rossi', 'Roma', 'Por', 'P', 'Sicuro tra i pali.', 'Titolare', 7, 5, 1, 10, 'NO', 'NO', 'NO', 1, 1, 1, 1, 4, 'Riflessi', 'https://www.sportapp.example/rossi-rinnovo/'),
 (2, 'Bianchi', 'Roma', 'Dc', 'D', 'Difensore di posizione.', 'Titolare', 5, 4, 2, 6, 'NO', 'NO', 'NO', 2, 2, 2, 1, 3, 'Marcatura', ''),
 (3, 'Verdi', 'Roma', 'M;T', 'C', 'Regista con tiro.', 'Top', 8, 5, 1, 15, 'NO', 'SI', 'SI', 1, 1, 3, 4, 4, 'Calci piazzati', ''),
 (4, 'Neri', 'Roma', 'Pc', 'A', 'Centravanti da area.', 'Top', 9, 5, 2, 30, 'SI', 'NO', 'NO', 2, 1, 5, 2, 5, 'Finalizzazione', ''),
 (5, 'Gallo', 'Milan', 'Por', 'P', 'Portiere giovane.', 'Scommessa', 6, 3, 0, 8, 'NO', 'NO', 'NO', 3, 2, 1, 1, 3, 'Uscite', ''),
 (6, 'Greco', 'Milan', 'Pc', 'A', 'Attaccante rapido.', 'Top', 10, 5, 1, 35, 'SI', 'SI', 'NO', 1, 1, 5, 3, 5, 'Velocita', 'https://www.articles.example/greco-rapido/');
INSERT INTO teams VALUES
 (1, 'Milan', 'Squadra giovane.', 'Bassi', 'Allenatore offensivo.', '4-3-3', 'Europa', 'Gallo, Conti, Moretti, Fontana, Rinaldi, Ferri, Caruso, Lombardi, Barbieri, Sala, Greco', 'Greco', 'Gallo', '', 'Ferri/Caruso'),
 (2, 'Roma', 'Squadra esperta.', 'Costa', 'Allenatore prudente.', '3-5-2', 'Scudetto', 'Rossi, Bianchi, Costa, Mancini, Verdi, Leone, Longo, Gentile, Martini, Neri, Vitale', 'Neri, Verdi', 'Bianchi', '', 'Verdi/Leone');
