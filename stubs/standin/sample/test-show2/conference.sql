-- Sample data of the stand-in back end: show 'test-show2', a small two-day test show
-- (Tue 2030-05-14 .. Wed 2030-05-15, America/New_York) without the dashboard (show.json has screens off,
-- so the app opens Main). Loaded after src/main/schema/conference.sql.
-- Format: one INSERT per line, ending with a semicolon, no semicolon or line break inside a literal
-- (char(10) joins lines), no semicolon in comments, comment lines start with '--'. Dates are epoch seconds
-- (a comment line above a row gives its local time), durations minutes. The CopernicusTheme strings row is
-- not here: the server builds it from theme/.

-- show
-- Tue 2030-05-14 00:00 EDT .. Thu 2030-05-16 00:00 EDT
INSERT INTO shows (rowid, serverId, name, currentRevision, timeZone, startDate, endDate) VALUES (1, 'test-show2', 'Test Show 2', 1, 'America/New_York', 1904961600, 1905134400);

-- sessions, schedules, one track
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (1, 'ts-ses-1', 'Welcome and Keynote', 'Opening words and the keynote talk.', 'Main Hall', 0, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (2, 'ts-ses-2', 'Workshop A: Getting Started', 'A hands-on introduction for first-time attendees.', 'Room A', 0, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (3, 'ts-ses-3', 'Panel: Lessons Learned', 'Three speakers look back at the past year.', 'Main Hall', 0, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (4, 'ts-ses-4', 'Closing Remarks', NULL, 'Main Hall', 0, 0);
-- Tue 2030-05-14 09:00 EDT, 60 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (1, 'ts-1', 1, NULL, 1904994000, 60.0, 'Main Hall', 1, -1, 0, 0, 0, 0);
-- Tue 2030-05-14 10:30 EDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (2, 'ts-2', 2, NULL, 1904999400, 90.0, 'Room A', 1, -1, 0, 0, 0, 0);
-- Wed 2030-05-15 09:00 EDT, 60 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (3, 'ts-3', 3, NULL, 1905080400, 60.0, 'Main Hall', 1, -1, 0, 0, 0, 0);
-- Wed 2030-05-15 11:00 EDT, 30 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (4, 'ts-4', 4, NULL, 1905087600, 30.0, 'Main Hall', 1, -1, 0, 0, 0, 0);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (1, 'ts-track-main', 'Main Track', NULL, NULL);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (1, 1, 1);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (2, 1, 3);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (3, 1, 4);

-- speakers
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (1, 'ts-sp-1', 'Alex Morgan', 'Program Chair', 'Test Society', 'Alex chairs the program of the test show.', 'http://m.appserver.example/test-show2/img/speaker-morgan.png', NULL, 'Morgan Alex');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (2, 'ts-sp-2', 'Jordan Lee', 'Trainer', 'Lee Consulting', NULL, NULL, NULL, 'Lee Jordan');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (3, 'ts-sp-3', 'Casey Rivera', 'Researcher', 'Northfield Medical Center', NULL, NULL, NULL, 'Rivera Casey');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (1, 1, 1, 'Keynote');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (2, 2, 2, 'Instructor');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (3, 3, 1, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (4, 3, 3, 'Panelist');

-- exhibitors (no booths, no categories: the app shows the plain list)
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, email, alpha, rowColor, boothNumbers, sort_text) VALUES (1, 'ts-ex-1', 'Acme Medical Supplies', 'Clinic supplies and equipment.', 'www.acme-medical.example', '+1 212 555 0301', 'info@acme-medical.example', 'A', -1, NULL, 'Acme Medical Supplies');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, email, alpha, rowColor, boothNumbers, sort_text) VALUES (2, 'ts-ex-2', 'Blue River Software', 'Scheduling software for clinics.', 'www.blueriver.example', NULL, NULL, 'B', -1, NULL, 'Blue River Software');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, email, alpha, rowColor, boothNumbers, sort_text) VALUES (3, 'ts-ex-3', 'Cedar Publishing', 'Medical books and journals.', NULL, NULL, 'orders@cedar.example', 'C', -1, NULL, 'Cedar Publishing');

-- a static venue map, an alert and a document
INSERT INTO places (rowid, backgroundImage, width, height, serverId, name, sortText, type) VALUES (1, 'http://m.appserver.example/test-show2/img/map-venue-800x600.png', 800.0, 600.0, '1', 'Venue Map', '1', 'static');
-- Tue 2030-05-14 08:30 EDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android) VALUES (1, 'ts-alert-1', 1904992200, 'Welcome', 'Welcome to Test Show 2. Registration is in the Main Hall lobby.', 1);
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (1, 'ts-doc-1', 'http://m.appserver.example/test-show2/handouts/program.pdf', 'Program', 'document');
