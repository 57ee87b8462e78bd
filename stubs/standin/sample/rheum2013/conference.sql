-- Sample data of the stand-in back end: show 'rheum2013', last year's meeting, small and past
-- (Sat 2013-10-26 .. Mon 2013-10-28, America/Chicago). Loaded after src/main/schema/conference.sql.
-- Format: one INSERT per line, ending with a semicolon, no semicolon or line break inside a literal
-- (char(10) joins lines), no semicolon in comments, comment lines start with '--'. Dates are epoch seconds
-- (a comment line above a row gives its local time), durations minutes. The CopernicusTheme strings row is
-- not here: the server builds it from theme/.

-- show
-- Sat 2013-10-26 00:00 CDT .. Tue 2013-10-29 00:00 CDT
INSERT INTO shows (rowid, serverId, name, currentRevision, timeZone, startDate, endDate) VALUES (1, 'rheum2013', 'Sample Rheumatology Meeting 2013', 1, 'America/Chicago', 1382763600, 1383022800);

-- screens: the dashboard (ScreenRenderer). A tap opens <urlscheme>://<target>.
-- Meeting Highlights opens http://m.appserver.example/rheum2013/highlights.html in the app's web view (SimpleWebView).
INSERT INTO screens (rowid, name, json) VALUES (1, 'dashboard', '{"content":[{"type":"buttonGrid","content":[{"target":"events","image":"http://m.appserver.example/rheum2013/img/btn-events.png","title":"Sessions"},{"target":"schedule","image":"http://m.appserver.example/rheum2013/img/btn-schedule.png","title":"My Schedule"},{"target":"speakers","image":"http://m.appserver.example/rheum2013/img/btn-speakers.png","title":"Speakers"},{"target":"abstracts","image":"http://m.appserver.example/rheum2013/img/btn-abstracts.png","title":"Abstracts"},{"target":"exhibitors","image":"http://m.appserver.example/rheum2013/img/btn-exhibitors.png","title":"Exhibitors"},{"target":"alerts","image":"http://m.appserver.example/rheum2013/img/btn-alerts.png","title":"Alerts (%%ALERTCOUNT%%)"},{"target":"documents?type=document","image":"http://m.appserver.example/rheum2013/img/btn-documents.png","title":"Documents"},{"target":"url?url=http%3A%2F%2Fm.appserver.example%2Frheum2013%2Fhighlights.html&title=Meeting%20Highlights","image":"http://m.appserver.example/rheum2013/img/btn-highlights.png","title":"Meeting Highlights"}]}]}');

-- sessions, schedules, tracks
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (1, 'r13-ses-1', 'Opening Plenary 2013', 'The year in review.', 'Ballroom A', 0, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (2, 'r13-ses-2', 'Spondyloarthritis Update', 'Imaging and treatment of axial spondyloarthritis.', 'Room 201', 0, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (3, 'r13-ses-3', 'Poster Session: Gout', 'Authors at their posters.', 'Exhibit Hall A', 0, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, typeId, checkinEnabled) VALUES (4, 'r13-ses-4', 'Closing Session 2013', NULL, 'Ballroom A', 0, 0);
-- Sat 2013-10-26 08:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (1, 'r13-1', 1, NULL, 1382792400, 90.0, 'Ballroom A', 1, -1, 0, 0, 0, 0);
-- Sat 2013-10-26 10:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (2, 'r13-2', 2, NULL, 1382799600, 90.0, 'Room 201', 1, -1, 0, 0, 0, 0);
-- Sun 2013-10-27 12:00 CDT, 120 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (3, 'r13-3', 3, NULL, 1382893200, 120.0, 'Exhibit Hall A', 1, -1, 0, 0, 0, 0);
-- Mon 2013-10-28 12:00 CDT, 45 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (4, 'r13-4', 4, NULL, 1382979600, 45.0, 'Ballroom A', 1, -1, 0, 0, 0, 0);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (1, 'r13-t-clinical', 'Clinical Science', NULL, NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (2, 'r13-t-gout', 'Gout', NULL, NULL);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (1, 1, 1);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (2, 1, 2);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (3, 2, 3);

-- speakers and abstracts
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (1, 'r13-sp-1', 'James Whitfield, MD', 'Chief, Division of Rheumatology', 'Northfield Medical Center', NULL, 'http://m.appserver.example/rheum2013/img/speaker-whitfield.png', NULL, 'Whitfield James');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (2, 'r13-sp-2', 'Aiko Tanaka, MD', 'Assistant Professor of Medicine', 'Eastside University Hospital', NULL, NULL, NULL, 'Tanaka Aiko');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (3, 'r13-sp-3', 'Samuel Okafor, MD', 'Staff Rheumatologist', 'Riverside Clinic', NULL, NULL, NULL, 'Okafor Samuel');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (1, 1, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (2, 2, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (3, 3, 'Author');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (1, 1, 1, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (2, 2, 2, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (3, 3, 3, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (4, 4, 1, NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, number, paperType, bodyCRC32, category, sortText) VALUES (1, 'r13-p-1', 'Serum Urate and the Risk of a First Gout Flare', 'Serum urate above 9 mg/dl doubled the risk of a first gout flare within three years.', 1381554000, 0, 'G-01', 'poster', '944717498', 'Gout', 'Serum Urate and the Risk of a First Gout Flare');
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, number, paperType, bodyCRC32, category, sortText) VALUES (2, 'r13-p-2', 'Nurse-Led Urate-Lowering Therapy', 'Nurse-led titration reached the urate target in 80 percent of patients at one year.', 1381554000, 0, 'G-02', 'poster', '1831422006', 'Gout', 'Nurse-Led Urate-Lowering Therapy');
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (1, 1, 3);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (2, 2, 3);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (1, 3, 'r13-ses-3', 'r13-p-1', 'G-01');
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (2, 3, 'r13-ses-3', 'r13-p-2', 'G-02');

-- exhibitors with categories (no map in this show)
INSERT INTO exhibitors (rowid, serverId, name, description, website, logoURL, alpha, rowColor, boothNumbers, sort_text) VALUES (1, 'r13-ex-1', 'Medix Pharmaceuticals', 'Treatments for gout and rheumatoid arthritis.', 'www.medix-pharma.example', 'http://m.appserver.example/rheum2013/img/logo-medix.png', 'M', -1, '101', 'Medix Pharmaceuticals');
INSERT INTO exhibitors (rowid, serverId, name, description, website, logoURL, alpha, rowColor, boothNumbers, sort_text) VALUES (2, 'r13-ex-2', 'ClearView Imaging', 'Musculoskeletal ultrasound.', 'www.clearview-imaging.example', NULL, 'C', -1, '203', 'ClearView Imaging');
INSERT INTO exhibitors (rowid, serverId, name, description, website, logoURL, alpha, rowColor, boothNumbers, sort_text) VALUES (3, 'r13-ex-3', 'Rheum Press Publishing', 'Books and journals.', NULL, NULL, 'R', -1, '305', 'Rheum Press Publishing');
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (1, 'r13-cat-industry', 'Industry', 0, 2, 1, 2);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (2, 'r13-cat-pub', 'Publishers', 0, 1, 3, 4);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (1, 1, 1);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (2, 2, 1);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (3, 3, 2);

-- an alert and a document
-- Sat 2013-10-26 07:30 CDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android) VALUES (1, 'r13-alert-1', 1382790600, 'Welcome to the 2013 meeting', 'Registration opens at 7:00.', 1);
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (1, 'r13-doc-1', 'http://m.appserver.example/rheum2013/handouts/final-program.pdf', 'Final Program 2013', 'document');
