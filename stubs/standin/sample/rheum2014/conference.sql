-- Sample data of the stand-in back end: show 'rheum2014', a three-day rheumatology meeting
-- (Sat 2014-10-18 .. Mon 2014-10-20, America/Chicago). Loaded after src/main/schema/conference.sql.
-- Format: one INSERT per line, ending with a semicolon, no semicolon or line break inside a literal
-- (char(10) joins lines), no semicolon in comments, comment lines start with '--'. Rowids are given explicitly because tables link by rowid.
-- Dates are epoch seconds (a comment line above a row gives its local time), durations minutes.
-- Time-dependent rows: schedules.date, conferenceAlerts.date, papers.embargoDate/datePublished,
-- sessionHandouts.holdUntil, shows.startDate/endDate and the GMT times inside exhibitorStaff.meetingSlots.
-- Schedule s201 (rowid 9) runs all of day 2 with audience response on, so moving every date by whole
-- days until day 2 is today gives the audience-response screens a running session.
-- serverIds of places and booths are their rowids written as text (ExhibitorDetail parses them as
-- numbers). The CopernicusTheme strings row is not here: the server builds it from theme/.

-- show
-- Sat 2014-10-18 00:00 CDT .. Tue 2014-10-21 00:00 CDT
INSERT INTO shows (rowid, serverId, name, currentRevision, timeZone, startDate, endDate) VALUES (1, 'rheum2014', 'Sample Rheumatology Meeting 2014', 1, 'America/Chicago', 1413608400, 1413867600);

-- strings: labels looked up by SyncEngine.localizeString (name, language, show abbreviation)
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (1, 'Registration Template', '<!-- BEGIN: main -->' || char(10) || '<html><head><meta charset="utf-8"></head><body style="font-family:sans-serif">' || char(10) || '<!-- BEGIN: checkin -->' || char(10) || '<div style="text-align:center"><img src="{CHECKINIMAGE}" style="max-width:100%" alt=""><p>{HELPTEXT}</p></div>' || char(10) || '<!-- END: checkin -->' || char(10) || '<!-- BEGIN: assets -->' || char(10) || '<h3>My Documents</h3>' || char(10) || '<!-- BEGIN: asset -->' || char(10) || '<div style="text-align:center"><img src="{ASSETURL}" style="max-width:100%" alt=""></div>' || char(10) || '<!-- END: asset -->' || char(10) || '<!-- END: assets -->' || char(10) || '</body></html>' || char(10) || '<!-- END: main -->', 'en', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (2, 'quickCheckinHelp', 'Scan this code at a quick check-in kiosk near Registration to print your badge.', 'en', 'rheum2014');
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (3, 'arsNoOpenSessionsMessage', 'No audience response session is running right now. Please try again during a session.', 'en', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (4, 'noRateMessage', 'You can rate this session once it has started.', 'en', 'rheum2014');
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (5, 'Speaker', 'Conférencier', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (6, 'Speakers', 'Conférenciers', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (7, 'Exhibitor', 'Exposant', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (8, 'Exhibitors', 'Exposants', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (9, 'Title', 'Titre', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (10, 'Location', 'Lieu', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (11, 'Duration', 'Durée', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (12, 'Event', 'Séance', 'fr', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (13, 'Local Places', 'Autour de la ville', 'fr', 'rheum2014');
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (701, 'PrivacyPolicy', 'Privacy Policy', 'en', NULL);
INSERT INTO strings (rowid, name, value, language, showAbbreviation) VALUES (702, 'ProfileDisclosure2', 'Your profile goes to the meeting''s server when you save it. Friends you accept see it; publish it to be listed among the attendees.', 'en', NULL);

-- screens: the dashboard (ScreenRenderer). A tap opens <urlscheme>://<target>.
INSERT INTO screens (rowid, name, json) VALUES (1, 'dashboard', '{"content":[{"type":"buttonGrid","content":[{"target":"events","image":"http://m.appserver.example/rheum2014/img/btn-events.png","title":"Sessions"},{"target":"schedule","image":"http://m.appserver.example/rheum2014/img/btn-schedule.png","title":"My Schedule"},{"target":"speakers","image":"http://m.appserver.example/rheum2014/img/btn-speakers.png","title":"Speakers"},{"target":"abstracts","image":"http://m.appserver.example/rheum2014/img/btn-abstracts.png","title":"Abstracts"},{"target":"exhibitors","image":"http://m.appserver.example/rheum2014/img/btn-exhibitors.png","title":"Exhibitors"},{"target":"products","image":"http://m.appserver.example/rheum2014/img/btn-products.png","title":"Products"},{"target":"places","image":"http://m.appserver.example/rheum2014/img/btn-places.png","title":"Maps"},{"target":"guidedTours","image":"http://m.appserver.example/rheum2014/img/btn-guidedTours.png","title":"Guided Tours"},{"target":"people","image":"http://m.appserver.example/rheum2014/img/btn-people.png","title":"Attendees"},{"target":"alerts","image":"http://m.appserver.example/rheum2014/img/btn-alerts.png","title":"Alerts (%%ALERTCOUNT%%)"},{"target":"news","image":"http://m.appserver.example/rheum2014/img/btn-news.png","title":"News"},{"target":"photos","image":"http://m.appserver.example/rheum2014/img/btn-photos.png","title":"Photos"},{"target":"social","image":"http://m.appserver.example/rheum2014/img/btn-social.png","title":"Social"},{"target":"ars","image":"http://m.appserver.example/rheum2014/img/btn-ars.png","title":"Audience Response"},{"target":"documents?type=document","image":"http://m.appserver.example/rheum2014/img/btn-documents.png","title":"Documents"},{"target":"documents?type=daily","image":"http://m.appserver.example/rheum2014/img/btn-documents-daily.png","title":"Show Dailies"},{"target":"downloads","image":"http://m.appserver.example/rheum2014/img/btn-downloads.png","title":"My Downloads"},{"target":"library","image":"http://m.appserver.example/rheum2014/img/btn-library.png","title":"Library"},{"target":"localbusinesses","image":"http://m.appserver.example/rheum2014/img/btn-localPlaces.png","title":"Local Places"},{"target":"specialOffers","image":"http://m.appserver.example/rheum2014/img/btn-specialOffers.png","title":"Special Offers"},{"target":"scanner","image":"http://m.appserver.example/rheum2014/img/btn-qr.png","title":"QR Codes"},{"target":"captureLead","image":"http://m.appserver.example/rheum2014/img/btn-captureLeads.png","title":"Capture Leads"},{"target":"leads","image":"http://m.appserver.example/rheum2014/img/btn-leads.png","title":"My Leads"},{"target":"assets","image":"http://m.appserver.example/rheum2014/img/btn-assets.png","title":"My Badge"},{"target":"profile","image":"http://m.appserver.example/rheum2014/img/btn-profile.png","title":"My Profile"}]}]}');

-- tracks: two types, the default (trackType NULL) with a hierarchy, and Audience
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (1, 't-clinical', 'Clinical Science', NULL, NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (2, 't-ra', 'Rheumatoid Arthritis', 't-clinical', NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (3, 't-lupus', 'Lupus and Connective Tissue Disease', 't-clinical', NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (4, 't-gout', 'Gout and Crystal Arthritis', 't-clinical', NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (5, 't-basic', 'Basic Science', NULL, NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (6, 't-peds', 'Pediatric Rheumatology', NULL, NULL);
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (7, 't-aud-phys', 'Physicians', NULL, 'Audience');
INSERT INTO tracks (rowid, serverId, title, parentServerId, trackType) VALUES (8, 't-aud-hp', 'Health Professionals', NULL, 'Audience');

-- speakers
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (1, 'sp-alvarez', 'Maria Alvarez, MD', 'Professor of Medicine', 'Lakeshore University School of Medicine', 'Dr. Alvarez leads the early arthritis clinic at Lakeshore University.' || char(10) || 'Her research follows treatment strategies in early rheumatoid arthritis over the long term.', 'http://m.appserver.example/rheum2014/img/speaker-alvarez.png', 'Consultant: Medix Pharmaceuticals. Research support: Biosimilar Partners.', 'Alvarez Maria');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (2, 'sp-whitfield', 'James Whitfield, MD', 'Chief, Division of Rheumatology', 'Northfield Medical Center', 'Dr. Whitfield has chaired the scientific program committee of this meeting since 2011.', 'http://m.appserver.example/rheum2014/img/speaker-whitfield.png', 'None.', 'Whitfield James');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (3, 'sp-raman', 'Priya Raman, MD, MPH', 'Associate Professor of Pediatrics', 'Children''s Hospital of the Lakes', 'Dr. Raman directs the pediatric lupus program and studies transition of care into adulthood.', 'http://m.appserver.example/rheum2014/img/speaker-raman.png', NULL, 'Raman Priya');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (4, 'sp-becker', 'Thomas Becker, MD, PhD', 'Director, Inflammation Research Laboratory', 'Westbrook Institute', 'Dr. Becker works on crystal-induced inflammation and imaging of urate deposits.', 'http://m.appserver.example/rheum2014/img/speaker-becker.png', 'Speaker bureau: ClearView Imaging.', 'Becker Thomas');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (5, 'sp-tanaka', 'Aiko Tanaka, MD', 'Assistant Professor of Medicine', 'Eastside University Hospital', 'Dr. Tanaka studies targeted synthetic drugs and musculoskeletal ultrasound.', 'http://m.appserver.example/rheum2014/img/speaker-tanaka.png', NULL, 'Tanaka Aiko');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (6, 'sp-okafor', 'Samuel Okafor, MD', 'Staff Rheumatologist', 'Riverside Clinic', 'Dr. Okafor runs a community practice with a special interest in gout.', 'http://m.appserver.example/rheum2014/img/speaker-okafor.png', 'Advisory board: Medix Pharmaceuticals.', 'Okafor Samuel');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (7, 'sp-chen', 'Linda Chen, PT, DPT', 'Clinical Specialist, Physical Therapy', 'Northfield Medical Center', 'Dr. Chen teaches joint examination and exercise programs for inflammatory arthritis.', 'http://m.appserver.example/rheum2014/img/speaker-chen.png', NULL, 'Chen Linda');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (8, 'sp-petrova', 'Elena Petrova, MD', 'Rheumatology Fellow', 'Lakeshore University School of Medicine', NULL, NULL, NULL, 'Petrova Elena');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (9, 'sp-hughes', 'Robert Hughes, PhD', 'Research Scientist', 'Westbrook Institute', 'Dr. Hughes is a biostatistician working on clinical trials in spondyloarthritis.', NULL, NULL, 'Hughes Robert');
INSERT INTO speakers (rowid, serverId, name, title, company, bio, picture, disclosures, sort_text) VALUES (10, 'sp-haddad', 'Fatima Haddad, MD', 'Clinical Instructor', 'Eastside University Hospital', NULL, 'http://m.appserver.example/rheum2014/img/speaker-haddad.png', NULL, 'Haddad Fatima');

-- speakerTypes (speaker 1 has three types)
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (1, 1, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (2, 1, 'Moderator');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (3, 1, 'Author');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (4, 2, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (5, 2, 'Moderator');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (6, 3, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (7, 4, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (8, 5, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (9, 5, 'Author');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (10, 6, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (11, 7, 'Faculty');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (12, 8, 'Author');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (13, 9, 'Author');
INSERT INTO speakerTypes (rowid, speakerId, type) VALUES (14, 10, 'Author');

-- places: 1 exhibit hall (dynamic, exhibits, GPS, routing, Wi-Fi), 2 meeting rooms (dynamic, rooms),
-- 3 overview (static). Map units = pixels of the background image (hall 1000x600, rooms 800x500, overview 800x600).
INSERT INTO places (rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, contentType, type) VALUES (1, 'http://m.appserver.example/rheum2014/img/map-hall-a-1000x600.png', 1.0, 0.0, 0.0, 1000.0, 600.0, '1', 'Exhibit Hall A', 12.5, 1.0, 'gps', '1', 'exhibits', 'dynamic');
INSERT INTO places (rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, contentType, type) VALUES (2, 'http://m.appserver.example/rheum2014/img/map-meeting-rooms-800x500.png', 1.0, 0.0, 0.0, 800.0, 500.0, '2', 'Meeting Rooms, Level 2', NULL, 0.0, NULL, '2', 'rooms', 'dynamic');
INSERT INTO places (rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, sortText, contentType, type) VALUES (3, 'http://m.appserver.example/rheum2014/img/map-overview-800x600.png', 1.0, 0.0, 0.0, 800.0, 600.0, '3', 'Convention Center Overview', NULL, 0.0, NULL, '3', NULL, 'static');

-- booths: serverId = rowid as text, booth 9 is L-shaped (boothCoordinates)
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (1, '101', -1838339, '101', 'Medix Pharmaceuticals', 100.0, 100.0, 100.0, 80.0, 105.0, 105.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-medix', '1', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (2, '103', -1838339, '103', 'Medix Pharmaceuticals', 220.0, 100.0, 100.0, 80.0, 225.0, 105.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-medix', '2', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (3, '105', -1838339, '105', 'Precision Lab Diagnostics', 340.0, 100.0, 100.0, 80.0, 345.0, 105.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-precision', '3', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (4, '107', -1838339, '107', 'Biosimilar Partners', 460.0, 100.0, 100.0, 80.0, 465.0, 105.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-biosim', '4', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (5, '201', -1838339, '201', 'OrthoCare Devices', 100.0, 260.0, 100.0, 80.0, 105.0, 265.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-orthocare', '5', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (6, '203', -1838339, '203', 'ClearView Imaging', 220.0, 260.0, 100.0, 80.0, 225.0, 265.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-clearview', '6', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (7, '205', -1838339, '205', 'JointTrack Digital Health', 340.0, 260.0, 100.0, 80.0, 345.0, 265.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-jointtrack', '7', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (8, '301', -1838339, '301', 'Arthritis Patient Alliance', 100.0, 420.0, 100.0, 80.0, 105.0, 425.0, 90.0, 20.0, 1, NULL, 'booth', 'ex-apa', '8', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (9, '305', -1838339, '305', 'Rheum Press Publishing', 220.0, 420.0, 220.0, 100.0, 225.0, 425.0, 210.0, 20.0, 0, NULL, 'booth', 'ex-rheumpress', '9', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (10, 'Posters', -1823, 'Posters', 'Poster Area', 650.0, 100.0, 250.0, 400.0, 655.0, 105.0, 240.0, 20.0, 1, NULL, 'room', NULL, '10', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (11, 'Cafe', -1118482, 'Cafe', 'Hall Cafe', 460.0, 420.0, 120.0, 80.0, 465.0, 425.0, 110.0, 20.0, 1, NULL, 'facility', NULL, '11', 1);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (12, 'Ballroom A', -1823, 'Ballroom A', 'Ballroom A', 50.0, 50.0, 300.0, 200.0, 55.0, 55.0, 290.0, 20.0, 1, NULL, 'room', NULL, '12', 2);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (13, 'Room 201', -1823, 'Room 201', 'Room 201', 400.0, 50.0, 150.0, 120.0, 405.0, 55.0, 140.0, 20.0, 1, NULL, 'room', NULL, '13', 2);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (14, 'Room 202', -1823, 'Room 202', 'Room 202', 600.0, 50.0, 150.0, 120.0, 605.0, 55.0, 140.0, 20.0, 1, NULL, 'room', NULL, '14', 2);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (15, 'Room 203', -1823, 'Room 203', 'Room 203', 400.0, 250.0, 150.0, 120.0, 405.0, 255.0, 140.0, 20.0, 1, NULL, 'room', NULL, '15', 2);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (16, 'Theater', -1823, 'Theater', 'Product Theater', 600.0, 250.0, 150.0, 120.0, 605.0, 255.0, 140.0, 20.0, 1, NULL, 'room', 'ex-medix', '16', 2);
INSERT INTO booths (rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, serverId, placeId) VALUES (17, 'Registration', -1118482, 'Registration', 'Registration', 50.0, 300.0, 300.0, 150.0, 55.0, 305.0, 290.0, 20.0, 1, NULL, 'facility', NULL, '17', 2);

INSERT INTO boothCoordinates (rowid, boothId, x, y, orderNumber) VALUES (1, 9, 220.0, 420.0, 1);
INSERT INTO boothCoordinates (rowid, boothId, x, y, orderNumber) VALUES (2, 9, 440.0, 420.0, 2);
INSERT INTO boothCoordinates (rowid, boothId, x, y, orderNumber) VALUES (3, 9, 440.0, 470.0, 3);
INSERT INTO boothCoordinates (rowid, boothId, x, y, orderNumber) VALUES (4, 9, 330.0, 470.0, 4);
INSERT INTO boothCoordinates (rowid, boothId, x, y, orderNumber) VALUES (5, 9, 330.0, 520.0, 5);
INSERT INTO boothCoordinates (rowid, boothId, x, y, orderNumber) VALUES (6, 9, 220.0, 520.0, 6);

-- route points (coordinate JSON) and connections, rp-x1 and rp-x2 are the elevator between the two maps
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (1, '1', 'rp-a1', '{"x": 50, "y": 220}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (2, '1', 'rp-a2', '{"x": 330, "y": 220}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (3, '1', 'rp-a3', '{"x": 600, "y": 220}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (4, '1', 'rp-b1', '{"x": 50, "y": 380}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (5, '1', 'rp-b2', '{"x": 330, "y": 380}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (6, '1', 'rp-b3', '{"x": 600, "y": 380}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (7, '1', 'rp-e1', '{"x": 50, "y": 570}', 'entrance');
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (8, '1', 'rp-x1', '{"x": 600, "y": 570}', 'elevator');
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (9, '2', 'rp-m1', '{"x": 375, "y": 210}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (10, '2', 'rp-m2', '{"x": 375, "y": 460}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (11, '2', 'rp-m3', '{"x": 575, "y": 210}', NULL);
INSERT INTO routePoints (rowid, placeId, serverId, coordinate, exitType) VALUES (12, '2', 'rp-x2', '{"x": 700, "y": 460}', 'elevator');
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (1, 'rc-01', '1', '1', 'rp-a1', 'rp-a2', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (2, 'rc-02', '1', '1', 'rp-a2', 'rp-a3', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (3, 'rc-03', '1', '1', 'rp-b1', 'rp-b2', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (4, 'rc-04', '1', '1', 'rp-b2', 'rp-b3', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (5, 'rc-05', '1', '1', 'rp-a1', 'rp-b1', 2, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (6, 'rc-06', '1', '1', 'rp-a2', 'rp-b2', 2, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (7, 'rc-07', '1', '1', 'rp-a3', 'rp-b3', 2, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (8, 'rc-08', '1', '1', 'rp-b1', 'rp-e1', 2, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (9, 'rc-09', '1', '1', 'rp-b3', 'rp-x1', 2, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (10, 'rc-10', '1', '1', 'rp-e1', 'rp-x1', 5, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (11, 'rc-11', '2', '2', 'rp-m1', 'rp-m3', 2, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (12, 'rc-12', '2', '2', 'rp-m1', 'rp-m2', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (13, 'rc-13', '2', '2', 'rp-m2', 'rp-x2', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (14, 'rc-14', '2', '2', 'rp-m3', 'rp-x2', 3, 0);
INSERT INTO routeConnections (rowid, serverId, startPlaceId, endPlaceId, startPointId, endPointId, weight, oneWay) VALUES (15, 'rc-15', '1', '2', 'rp-x1', 'rp-x2', 8, 0);

-- GPS reference points of the hall (x = longitude, y = latitude) and Wi-Fi fingerprints
INSERT INTO placeGPSPoints (rowid, actualCoordinateX, actualCoordinateY, placeId, serverId, mapCoordinateX, mapCoordinateY) VALUES (1, -87.617, 41.852, '1', 'gps-1', 0.0, 0.0);
INSERT INTO placeGPSPoints (rowid, actualCoordinateX, actualCoordinateY, placeId, serverId, mapCoordinateX, mapCoordinateY) VALUES (2, -87.615, 41.852, '1', 'gps-2', 1000.0, 0.0);
INSERT INTO placeGPSPoints (rowid, actualCoordinateX, actualCoordinateY, placeId, serverId, mapCoordinateX, mapCoordinateY) VALUES (3, -87.617, 41.8505, '1', 'gps-3', 0.0, 600.0);
INSERT INTO placeWifiSignals (rowid, placeId, serverId, bssid, level, x, y) VALUES (1, 1, 'wifi-1', '00:1a:2b:3c:4d:01', -48.0, 150.0, 220.0);
INSERT INTO placeWifiSignals (rowid, placeId, serverId, bssid, level, x, y) VALUES (2, 1, 'wifi-2', '00:1a:2b:3c:4d:02', -55.0, 500.0, 220.0);
INSERT INTO placeWifiSignals (rowid, placeId, serverId, bssid, level, x, y) VALUES (3, 1, 'wifi-3', '00:1a:2b:3c:4d:03', -51.0, 150.0, 380.0);
INSERT INTO placeWifiSignals (rowid, placeId, serverId, bssid, level, x, y) VALUES (4, 1, 'wifi-4', '00:1a:2b:3c:4d:04', -60.0, 800.0, 380.0);

-- exhibitors (exhibitor 9 has no booth and no category)
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (1, 'ex-medix', 'Medix Pharmaceuticals', 'Medix develops treatments for gout and rheumatoid arthritis.' || char(10) || 'Visit booths 101 and 103 to meet our medical science liaisons, or join the Product Theater on Saturday at 12:15.', 'www.medix-pharma.example', '+1 312 555 0101', 'http://m.appserver.example/rheum2014/img/logo-medix.png', 'info@medix-pharma.example', 'Mark Donovan', 'Regional Sales Manager', '+1 312 555 0199', 1, 0, '200 Lake Street', 'Chicago', 'IL', '60601', 'USA', 'M', -2868, '101, 103', 'Medix Pharmaceuticals');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (2, 'ex-orthocare', 'OrthoCare Devices', 'Braces, splints and assistive devices for joint protection.', 'www.orthocare.example', '+1 614 555 0120', 'http://m.appserver.example/rheum2014/img/logo-orthocare.png', 'sales@orthocare.example', 'Kevin Park', 'Product Specialist', NULL, 0, 0, '15 Mill Road', 'Columbus', 'OH', '43004', 'USA', 'O', -1, '201', 'OrthoCare Devices');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (3, 'ex-precision', 'Precision Lab Diagnostics', 'Autoantibody panels and rapid rheumatoid factor assays for clinics and hospital laboratories.', 'www.precision-lab.example', '+1 651 555 0133', 'http://m.appserver.example/rheum2014/img/logo-precision.png', 'lab@precision-lab.example', NULL, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, 'P', -1, '105', 'Precision Lab Diagnostics');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (4, 'ex-biosim', 'Biosimilar Partners', 'Biosimilar biologics for inflammatory arthritis.', 'www.biosimilar-partners.example', NULL, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, 'B', -1, '107', 'Biosimilar Partners');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (5, 'ex-clearview', 'ClearView Imaging', 'Handheld and cart-based musculoskeletal ultrasound. Ask for a live scanning demonstration.', 'www.clearview-imaging.example', '+1 414 555 0150', 'http://m.appserver.example/rheum2014/img/logo-clearview.png', 'demo@clearview-imaging.example', 'Anna Lindgren', 'Clinical Applications Manager', NULL, 0, 0, '9 Harbor Drive', 'Milwaukee', 'WI', '53202', 'USA', 'C', -1, '203', 'ClearView Imaging');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (6, 'ex-jointtrack', 'JointTrack Digital Health', 'A patient app that tracks joint pain, stiffness and medication, and shares reports with the care team.', 'www.jointtrack.example', NULL, 'http://m.appserver.example/rheum2014/img/logo-jointtrack.png', 'hello@jointtrack.example', NULL, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, 'J', -1, '205', 'JointTrack Digital Health');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (7, 'ex-apa', 'Arthritis Patient Alliance', 'A nonprofit alliance offering education and support groups for people living with arthritis.', 'www.arthritis-alliance.example', '+1 800 555 0177', 'http://m.appserver.example/rheum2014/img/logo-apa.png', NULL, NULL, NULL, NULL, 0, 1, NULL, NULL, NULL, NULL, NULL, 'A', -1, '301', 'Arthritis Patient Alliance');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (8, 'ex-rheumpress', 'Rheum Press Publishing', 'Textbooks, journals and board review guides in rheumatology.', 'www.rheumpress.example', '+1 212 555 0188', 'http://m.appserver.example/rheum2014/img/logo-rheumpress.png', 'orders@rheumpress.example', NULL, NULL, NULL, 0, 0, '40 Book Row', 'New York', 'NY', '10001', 'USA', 'R', -1, '305', 'Rheum Press Publishing');
INSERT INTO exhibitors (rowid, serverId, name, description, website, phone, logoURL, email, contactName, contactTitle, fax, meetingsApproved, hideNameIfLogo, address, city, state, zip, country, alpha, rowColor, boothNumbers, sort_text) VALUES (9, 'ex-society', 'Lakeside Rheumatology Society', 'The regional society of rheumatologists. Membership information is available at Registration.', 'www.lakeside-rheum.example', NULL, NULL, 'office@lakeside-rheum.example', NULL, NULL, NULL, 0, 0, NULL, NULL, NULL, NULL, NULL, 'L', -1, NULL, 'Lakeside Rheumatology Society');

INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (1, 1, 1);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (2, 2, 1);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (3, 3, 3);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (4, 4, 4);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (5, 5, 2);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (6, 6, 5);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (7, 7, 6);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (8, 8, 7);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (9, 9, 8);
INSERT INTO boothExhibitors (rowid, boothId, exhibitorId) VALUES (10, 16, 1);

-- categories: nested intervals (lower/upperHierarchyTest), parentId 0 = top level
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (1, 'cat-pharma', 'Pharmaceuticals', 0, 2, 1, 6);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (2, 'cat-bio', 'Biologics', 1, 2, 2, 3);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (3, 'cat-small', 'Small Molecules', 1, 1, 4, 5);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (4, 'cat-devices', 'Devices and Equipment', 0, 2, 7, 10);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (5, 'cat-imaging', 'Imaging', 4, 1, 8, 9);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (6, 'cat-diag', 'Diagnostics and Laboratory', 0, 1, 11, 12);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (7, 'cat-org', 'Patient and Professional Organizations', 0, 1, 13, 14);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (8, 'cat-pub', 'Publishers and Education', 0, 1, 15, 16);
INSERT INTO categories (rowid, serverId, name, parentId, exhibitorCount, lowerHierarchyTest, upperHierarchyTest) VALUES (9, 'cat-digital', 'Digital Health', 0, 1, 17, 18);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (1, 1, 2);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (2, 1, 3);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (3, 2, 4);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (4, 3, 6);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (5, 4, 2);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (6, 5, 5);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (7, 6, 9);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (8, 7, 7);
INSERT INTO exhibitorCategories (rowid, exhibitorId, categoryId) VALUES (9, 8, 8);

-- exhibitor attributes, handouts (pdf, mp3), videos (mp4), staff with meeting slots (GMT)
INSERT INTO exhibitorAttributes (rowid, exhibitorId, name, value, visible) VALUES (1, 1, 'Founded', '1987', 1);
INSERT INTO exhibitorAttributes (rowid, exhibitorId, name, value, visible) VALUES (2, 1, 'Medical Information', 'http://www.medix-pharma.example/medinfo', 1);
INSERT INTO exhibitorAttributes (rowid, exhibitorId, name, value, visible) VALUES (3, 1, 'Medical Affairs', 'mailto:medaffairs@medix-pharma.example', 1);
INSERT INTO exhibitorAttributes (rowid, exhibitorId, name, value, visible) VALUES (4, 1, 'crm_account', 'MX-0042', 0);
INSERT INTO exhibitorAttributes (rowid, exhibitorId, name, value, visible) VALUES (5, 5, 'Demo Times', 'Daily at 10:00 and 15:00', 1);
INSERT INTO exhibitorAttributes (rowid, exhibitorId, name, value, visible) VALUES (6, 8, 'Show Discount', '20 percent on all titles', 1);
INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, type, holdUntil, removeAfter) VALUES (1, 'eh-1', 1, 'Gout Treatment Brochure', 'http://m.appserver.example/rheum2014/handouts/medix-gout-brochure.pdf', 'pdf', NULL, NULL);
INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, type, holdUntil, removeAfter) VALUES (2, 'eh-2', 1, 'Prescribing Information', 'http://m.appserver.example/rheum2014/handouts/medix-prescribing-information.pdf', 'pdf', NULL, NULL);
INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, type, holdUntil, removeAfter) VALUES (3, 'eh-3', 1, 'Podcast: Managing Gout Flares', 'http://m.appserver.example/rheum2014/handouts/medix-podcast-flares.mp3', 'mp3', NULL, NULL);
INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, type, holdUntil, removeAfter) VALUES (4, 'eh-4', 2, 'Product Catalog 2014', 'http://m.appserver.example/rheum2014/handouts/orthocare-catalog.pdf', 'pdf', NULL, NULL);
INSERT INTO exhibitorHandouts (rowid, serverId, exhibitorId, name, permalink, type, holdUntil, removeAfter) VALUES (5, 'eh-5', 5, 'Ultrasound in Rheumatoid Arthritis', 'http://m.appserver.example/rheum2014/handouts/clearview-ultrasound-ra.pdf', 'pdf', NULL, NULL);
INSERT INTO exhibitorVideos (rowid, permalink, name, duration, thumbnail, serverId, size, exhibitorId, format) VALUES (1, 'http://m.appserver.example/rheum2014/handouts/medix-mechanism.mp4', 'How Urate Lowering Works', 95, 'http://m.appserver.example/rheum2014/img/video-medix-mechanism.png', 'ev-1', 13107200.0, 1, 'mp4');
INSERT INTO exhibitorVideos (rowid, permalink, name, duration, thumbnail, serverId, size, exhibitorId, format) VALUES (2, 'http://m.appserver.example/rheum2014/handouts/medix-patient-story.mp4', 'A Patient Story', 185, 'http://m.appserver.example/rheum2014/img/video-medix-patient.png', 'ev-2', 26214400.0, 1, 'mp4');
INSERT INTO exhibitorVideos (rowid, permalink, name, duration, thumbnail, serverId, size, exhibitorId, format) VALUES (3, 'http://m.appserver.example/rheum2014/handouts/clearview-demo.mp4', 'Scanner Demonstration', 240, 'http://m.appserver.example/rheum2014/img/video-clearview-demo.png', 'ev-3', 31457280.0, 5, 'mp4');
-- day 1 and 2, 14:00-17:00 CDT
INSERT INTO exhibitorStaff (rowid, meetingSlots, serverId, exhibitorId) VALUES (1, '[{"start": "2014/10/18 19:00:00 GMT", "end": "2014/10/18 22:00:00 GMT"}, {"start": "2014/10/19 19:00:00 GMT", "end": "2014/10/19 22:00:00 GMT"}]', 'att-2001', 'ex-medix');
-- day 2, 09:00-12:00 CDT
INSERT INTO exhibitorStaff (rowid, meetingSlots, serverId, exhibitorId) VALUES (2, '[{"start": "2014/10/19 14:00:00 GMT", "end": "2014/10/19 17:00:00 GMT"}]', 'att-2002', 'ex-medix');

-- products (descriptions over 110 characters are cut by ExhibitorDetail), their categories and pictures
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES (1, 'prod-1', 'Urelix Extended-Release Tablets', 'Urelix is a once-daily urate-lowering tablet for adults with chronic gout who need their serum urate brought below target and kept there.', 'http://m.appserver.example/rheum2014/img/product-urelix.png', 1);
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES (2, 'prod-2', 'Medix Biologic Autoinjector', 'A prefilled autoinjector for subcutaneous biologic therapy in rheumatoid arthritis, with a large grip and a clear end-of-dose window.', 'http://m.appserver.example/rheum2014/img/product-autoinjector.png', 1);
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES (3, 'prod-3', 'FlexiBrace Wrist Support', 'A breathable wrist splint for night and day wear.', 'http://m.appserver.example/rheum2014/img/product-flexibrace.png', 2);
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES (4, 'prod-4', 'RapidRF Rheumatoid Factor Assay', 'A fifteen-minute point-of-care test for rheumatoid factor that runs on a drop of whole blood and needs no laboratory equipment.', NULL, 3);
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES (5, 'prod-5', 'ClearView Handheld Ultrasound', 'A pocket-sized linear probe that connects to a tablet and shows synovitis and erosions at the bedside in high resolution.', 'http://m.appserver.example/rheum2014/img/product-clearview.png', 5);
INSERT INTO products (rowid, serverId, name, description, image_url, exhibitorId) VALUES (6, 'prod-6', 'JointTrack Patient App', 'Daily symptom diary with reminders and reports for the care team.', 'http://m.appserver.example/rheum2014/img/product-jointtrack.png', 6);
INSERT INTO productCategories (rowid, productId, level1, level2, level3) VALUES (1, 1, 'Pharmaceuticals', 'Gout', 'Urate Lowering');
INSERT INTO productCategories (rowid, productId, level1, level2, level3) VALUES (2, 2, 'Pharmaceuticals', 'Rheumatoid Arthritis', 'Biologics');
INSERT INTO productCategories (rowid, productId, level1, level2, level3) VALUES (3, 3, 'Devices', 'Orthotics', NULL);
INSERT INTO productCategories (rowid, productId, level1, level2, level3) VALUES (4, 4, 'Diagnostics', 'Laboratory Tests', NULL);
INSERT INTO productCategories (rowid, productId, level1, level2, level3) VALUES (5, 5, 'Devices', 'Imaging', 'Ultrasound');
INSERT INTO productCategories (rowid, productId, level1, level2, level3) VALUES (6, 6, 'Software', 'Patient Engagement', NULL);
INSERT INTO productPictures (rowid, productId, url, thumbnail) VALUES (1, 1, 'http://m.appserver.example/rheum2014/img/product-urelix-large.png', 'http://m.appserver.example/rheum2014/img/product-urelix-thumb.png');
INSERT INTO productPictures (rowid, productId, url, thumbnail) VALUES (2, 5, 'http://m.appserver.example/rheum2014/img/product-clearview-large.png', 'http://m.appserver.example/rheum2014/img/product-clearview-thumb.png');
INSERT INTO productPictures (rowid, productId, url, thumbnail) VALUES (3, 5, 'http://m.appserver.example/rheum2014/img/product-clearview-screen.png', 'http://m.appserver.example/rheum2014/img/product-clearview-screen-thumb.png');

-- sessions (session 13 is held twice: schedules 13 and 18)
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (1, 'ses-101', 'Opening Plenary: The Year in Rheumatology', 'A review of the most important clinical and basic science advances of the past year.' || char(10) || 'The session ends with questions from the audience.', 'Ballroom A', NULL, 0, NULL, NULL, NULL, 1);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (2, 'ses-102', 'Rheumatoid Arthritis: Biologic Therapy Update', 'Oral abstracts and two invited talks on targeted therapy in rheumatoid arthritis.', 'Room 201', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (3, 'ses-102a', 'JAK Inhibitors in Everyday Practice', 'Patient selection, monitoring and safety.', 'Room 201', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (4, 'ses-102b', 'Biosimilars: What Clinicians Need to Know', 'Switching, interchangeability and patient communication.', 'Room 201', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (5, 'ses-103', 'Poster Session A: Lupus and Connective Tissue Disease', 'Authors are present at their posters during the session.', 'Exhibit Hall A, Poster Area', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (6, 'ses-104', 'Product Theater: Advances in Gout Management', 'An industry-supported educational session. Lunch is provided.', 'Product Theater', NULL, 0, 'ex-medix', 'http://m.appserver.example/rheum2014/img/sponsor-medix.png', 'http://www.medix-pharma.example/theater', 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (7, 'ses-105', 'Pediatric Rheumatology Forum', 'Case-based discussion of juvenile idiopathic arthritis and pediatric lupus.', 'Room 202', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (8, 'ses-106', 'Welcome Reception', 'Meet colleagues and faculty. Badges required.', 'Hotel Grand Ballroom', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (9, 'ses-201', 'Audience Response Practice (open all day)', 'Try the audience response system: answer practice questions and send questions to the moderator.', 'Room 203', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (10, 'ses-202', 'Plenary II: Interactive Case Challenges', 'Vote on diagnosis and treatment with the audience response system while the panel discusses each case.', 'Ballroom A', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (11, 'ses-203', 'Gout and Crystal Arthritis: Abstract Session', 'Selected oral abstracts on gout treatment and imaging.', 'Room 201', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (12, 'ses-204', 'Poster Session B: Rheumatoid Arthritis', 'Authors are present at their posters during the session.', 'Exhibit Hall A, Poster Area', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (13, 'ses-205', 'Joint Examination Workshop for Health Professionals', 'A hands-on workshop on examining the hand, knee and shoulder. Places are limited.', 'Room 202', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (14, 'ses-206', 'Meet the Professor: Vasculitis', 'Small-group discussion of difficult vasculitis cases.', 'Room 203', NULL, 0, NULL, NULL, NULL, 1);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (15, 'ses-301', 'Late-Breaking Abstracts', 'The latest trial results, released at the start of the session.', 'Ballroom A', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (16, 'ses-302', 'Osteoarthritis and Bone Health', 'Updates on osteoarthritis management and osteoporosis screening.', 'Room 201', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (17, 'ses-303', 'Closing Session and Awards', 'Presentation of the young investigator awards.', 'Ballroom A', NULL, 0, NULL, NULL, NULL, 0);
INSERT INTO sessions (rowid, serverId, title, description, locationDescription, type, typeId, exhibitorId, sponsorImageUrl, sponsorLinkURL, checkinEnabled) VALUES (18, 'ses-900', 'Speaker Ready Room', 'Upload and check your slides.', 'Room 204', NULL, 0, NULL, NULL, NULL, 0);

-- schedules: allowAddToSchedule 0 (s106) / 1 / 2 (s101, prepopulated), s102a/b are topics of s102, s900 is unlisted,
-- s201 and s202 have audience response and questions on, s301 questions only
-- Sat 2014-10-18 08:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (1, 's101', 1, NULL, 1413637200, 90.0, 'Ballroom A', NULL, NULL, 'http://m.appserver.example/rheum2014/img/sponsor-plenary.png', 'http://www.lakeside-rheum.example', 2, -1, 0, 1, 0, 0);
-- Sat 2014-10-18 10:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (2, 's102', 2, NULL, 1413644400, 90.0, 'Room 201', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sat 2014-10-18 10:00 CDT, 45 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (3, 's102a', 3, 's102', 1413644400, 45.0, 'Room 201', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sat 2014-10-18 10:45 CDT, 45 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (4, 's102b', 4, 's102', 1413647100, 45.0, 'Room 201', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sat 2014-10-18 12:00 CDT, 120 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (5, 's103', 5, NULL, 1413651600, 120.0, NULL, NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sat 2014-10-18 12:15 CDT, 60 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (6, 's104', 6, NULL, 1413652500, 60.0, 'Product Theater', NULL, 'ex-medix', NULL, NULL, 1, -2232577, 0, 0, 0, 0);
-- Sat 2014-10-18 14:30 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (7, 's105', 7, NULL, 1413660600, 90.0, 'Room 202', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sat 2014-10-18 18:00 CDT, 120 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (8, 's106', 8, NULL, 1413673200, 120.0, NULL, NULL, NULL, NULL, NULL, 0, -1, 0, 0, 0, 0);
-- Sun 2014-10-19 00:00 CDT, 1439 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (9, 's201', 9, NULL, 1413694800, 1439.0, 'Room 203', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 1, 1);
-- Sun 2014-10-19 08:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (10, 's202', 10, NULL, 1413723600, 90.0, 'Ballroom A', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 1, 1);
-- Sun 2014-10-19 10:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (11, 's203', 11, NULL, 1413730800, 90.0, 'Room 201', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sun 2014-10-19 12:00 CDT, 120 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (12, 's204', 12, NULL, 1413738000, 120.0, NULL, NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sun 2014-10-19 14:30 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (13, 's205', 13, NULL, 1413747000, 90.0, 'Room 202', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sun 2014-10-19 16:30 CDT, 60 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (14, 's206', 14, NULL, 1413754200, 60.0, 'Room 203', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Mon 2014-10-20 08:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (15, 's301', 15, NULL, 1413810000, 90.0, 'Ballroom A', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 1);
-- Mon 2014-10-20 10:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (16, 's302', 16, NULL, 1413817200, 90.0, 'Room 201', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Mon 2014-10-20 12:00 CDT, 45 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (17, 's303', 17, NULL, 1413824400, 45.0, NULL, '12', NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Mon 2014-10-20 14:00 CDT, 90 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (18, 's305', 13, NULL, 1413831600, 90.0, 'Room 202', NULL, NULL, NULL, NULL, 1, -1, 0, 0, 0, 0);
-- Sat 2014-10-18 07:00 CDT, 600 min
INSERT INTO schedules (rowid, serverId, sessionId, parentServerId, date, duration, locationDescription, locationBoothId, exhibitorServerId, sponsorImageUrl, sponsorLinkURL, allowAddToSchedule, rowColor, unlisted, prepopulate, audienceResponseEnabled, questionsEnabled) VALUES (19, 's900', 18, NULL, 1413633600, 600.0, 'Room 204', NULL, NULL, NULL, NULL, 1, -1, 1, 0, 0, 0);

-- rooms of the schedules (booths on the maps)
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (1, 1, 12);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (2, 2, 13);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (3, 3, 13);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (4, 4, 13);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (5, 5, 10);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (6, 6, 16);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (7, 7, 14);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (8, 9, 15);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (9, 10, 12);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (10, 11, 13);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (11, 12, 10);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (12, 13, 14);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (13, 14, 15);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (14, 15, 12);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (15, 16, 13);
INSERT INTO boothSchedules (rowid, scheduleId, boothId) VALUES (16, 18, 14);

-- schedule/session attributes: survey_id (hidden) opens the session survey instead of the rating screen,
-- ratable=false hides rating, exhibitor_id/abstract_id become links
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (1, 1, 'survey_id', 'surv-session', 0);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (2, 1, 'CME Credits', '1.5', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (3, 2, 'Level', 'Intermediate', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (4, 8, 'ratable', 'false', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (5, 9, 'ratable', 'false', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (6, 17, 'ratable', 'false', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (7, 10, 'exhibitor_id', 'ex-clearview', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (8, 11, 'abstract_id', 'p-105', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (9, 14, 'Registration', 'http://m.appserver.example/rheum2014/meet-the-professor.html', 1);
INSERT INTO scheduleAttributes (rowid, scheduleId, name, value, visible) VALUES (10, 14, 'Contact', 'mailto:education@rheum2014.example', 1);
INSERT INTO sessionAttributes (rowid, sessionId, name, value, visible) VALUES (1, 5, 'Format', 'Poster viewing with authors present', 1);
INSERT INTO sessionAttributes (rowid, sessionId, name, value, visible) VALUES (2, 10, 'survey_id', 'surv-session', 0);
INSERT INTO sessionAttributes (rowid, sessionId, name, value, visible) VALUES (3, 13, 'Capacity', '40 participants', 1);

-- speakers of each schedule
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (1, 1, 1, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (2, 1, 2, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (3, 1, 4, NULL);
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (4, 2, 2, 'Chair');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (5, 2, 5, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (6, 3, 5, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (7, 4, 6, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (8, 5, 1, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (9, 6, 6, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (10, 7, 3, 'Chair');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (11, 7, 10, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (12, 9, 2, 'Host');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (13, 10, 1, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (14, 10, 4, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (15, 10, 6, 'Panelist');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (16, 11, 6, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (17, 11, 10, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (18, 12, 2, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (19, 13, 7, 'Instructor');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (20, 18, 7, 'Instructor');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (21, 14, 4, 'Professor');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (22, 15, 1, 'Moderator');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (23, 15, 9, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (24, 15, 8, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (25, 16, 5, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (26, 16, 3, 'Speaker');
INSERT INTO scheduleSpeakers (rowid, scheduleId, speakerId, role) VALUES (27, 17, 2, NULL);

-- tracks of each session
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (1, 1, 1);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (2, 7, 1);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (3, 2, 2);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (4, 2, 3);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (5, 2, 4);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (6, 7, 2);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (7, 3, 5);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (8, 7, 5);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (9, 4, 6);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (10, 7, 6);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (11, 3, 7);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (12, 6, 7);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (13, 7, 7);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (14, 1, 10);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (15, 7, 10);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (16, 4, 11);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (17, 7, 11);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (18, 2, 12);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (19, 8, 13);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (20, 1, 14);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (21, 1, 15);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (22, 5, 15);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (23, 7, 15);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (24, 5, 16);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (25, 8, 16);
INSERT INTO trackSessions (rowid, trackId, sessionId) VALUES (26, 1, 17);

-- session handouts, the slides of s102 are held until the session starts
INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, type, holdUntil, removeAfter) VALUES (1, 'sh-1', 1, 'Opening Plenary Slides', 'http://m.appserver.example/rheum2014/handouts/plenary-slides.pdf', 'pdf', NULL, NULL);
INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, type, holdUntil, removeAfter) VALUES (2, 'sh-2', 1, 'Opening Plenary Audio', 'http://m.appserver.example/rheum2014/handouts/plenary-audio.mp3', 'mp3', NULL, NULL);
-- held until Sat 2014-10-18 10:00 CDT
INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, type, holdUntil, removeAfter) VALUES (3, 'sh-3', 2, 'Biologic Therapy Update Slides', 'http://m.appserver.example/rheum2014/handouts/biologics-slides.pdf', 'pdf', 1413644400, NULL);
INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, type, holdUntil, removeAfter) VALUES (4, 'sh-4', 11, 'Gout Abstract Summaries', 'http://m.appserver.example/rheum2014/handouts/gout-abstracts.pdf', 'pdf', NULL, NULL);
INSERT INTO sessionHandouts (rowid, serverId, sessionId, name, permalink, type, holdUntil, removeAfter) VALUES (5, 'sh-5', 13, 'Joint Examination Checklist', 'http://m.appserver.example/rheum2014/handouts/joint-exam-checklist.pdf', 'pdf', NULL, NULL);

-- papers: types abstract / poster / late-breaking, categories with subcategories, bodyCRC32 = decimal CRC-32 of the
-- UTF-8 body, p-301 and p-302 are embargoed: their text is in encryptedAsJson (Base64 of a JSON object of papers columns,
-- as FMDatabase.unlockAbstract reads it)
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (1, 'p-101', 'Early Combination Therapy and Ten-Year Outcomes in Rheumatoid Arthritis', 'Background: Early combination therapy improves short-term outcomes, but long-term data are scarce.' || char(10) || 'Methods: 412 patients from an inception cohort were followed for ten years.' || char(10) || 'Results: Patients started on combination therapy had less radiographic progression and better function at ten years.' || char(10) || 'Conclusion: The benefit of early combination therapy lasts.', 1412398800, 0, 'http://m.appserver.example/rheum2014/handouts/p-101-full.pdf', NULL, 1, '0101', 'abstract', '2432079010', 'Rheumatoid Arthritis', 'Treatment', NULL, NULL, 'rheumatoid arthritis, combination therapy, outcomes', 'Early Combination Therapy and Ten-Year Outcomes in Rheumatoid Arthritis', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (2, 'p-102', 'Switching from Originator to Biosimilar Infliximab: A Registry Analysis', 'Methods: Registry patients who switched to a biosimilar were compared with those who stayed on the originator.' || char(10) || 'Results: Disease activity and drug survival at one year were the same in both groups.', 1412398800, 0, 'http://m.appserver.example/rheum2014/papers/p-102.html', NULL, 0, '0102', 'abstract', '1780832796', 'Rheumatoid Arthritis', 'Treatment', NULL, NULL, 'biosimilar, infliximab, registry', 'Switching from Originator to Biosimilar Infliximab: A Registry Analysis', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (3, 'p-103', 'Serum Complement Levels as Predictors of Lupus Nephritis Flares', 'Falling C3 and C4 levels preceded 70 percent of renal flares by a median of two months in a cohort of 150 patients with lupus nephritis.', 1412398800, 0, NULL, NULL, NULL, 'A-01', 'poster', '2199654985', 'Lupus', 'Nephritis', NULL, NULL, 'lupus nephritis, complement', 'Serum Complement Levels as Predictors of Lupus Nephritis Flares', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (4, 'p-104', 'Fatigue and Sleep Quality in Systemic Sclerosis', 'Poor sleep quality explained a large part of the fatigue reported by patients with systemic sclerosis.', 1412398800, 0, NULL, 'Co-authors: A. Saleh, N. Lindqvist (Eastside University Hospital)', NULL, 'A-02', 'poster', '3499601994', 'Systemic Sclerosis', NULL, NULL, NULL, 'systemic sclerosis, fatigue, sleep', 'Fatigue and Sleep Quality in Systemic Sclerosis', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (5, 'p-105', 'Urate-Lowering Therapy Adherence in Primary Care', 'Only 38 percent of primary care patients with gout were still taking urate-lowering therapy one year after the first prescription.', 1412398800, 0, NULL, NULL, NULL, '0201', 'abstract', '983420201', 'Gout', 'Treatment', NULL, NULL, 'gout, adherence, primary care', 'Urate-Lowering Therapy Adherence in Primary Care', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (6, 'p-106', 'Dual-Energy CT for Detecting Monosodium Urate Deposits', 'Dual-energy CT found urate deposits in 20 percent of patients with hyperuricemia and no history of gout.', 1412398800, 0, NULL, NULL, NULL, '0202', 'abstract', '3960251960', 'Gout', 'Imaging', NULL, NULL, 'gout, dual-energy CT, imaging', 'Dual-Energy CT for Detecting Monosodium Urate Deposits', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (7, 'p-107', 'Ultrasound-Guided Assessment of Synovitis in Early Rheumatoid Arthritis', 'Power Doppler synovitis at diagnosis predicted erosive progression better than clinical joint counts.', 1412398800, 0, NULL, NULL, NULL, 'B-01', 'poster', '4079432709', 'Rheumatoid Arthritis', 'Imaging', NULL, NULL, 'ultrasound, synovitis', 'Ultrasound-Guided Assessment of Synovitis in Early Rheumatoid Arthritis', NULL);
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (8, 'p-108', 'Exercise Adherence Among Patients with Inflammatory Arthritis', 'A text message reminder program doubled the share of patients who kept up their home exercise program for six months.', 1412398800, 0, NULL, NULL, NULL, 'B-02', 'poster', '1928484803', 'Rheumatoid Arthritis', 'Rehabilitation', NULL, NULL, 'exercise, adherence', 'Exercise Adherence Among Patients with Inflammatory Arthritis', NULL);
-- embargo (all) until Mon 2014-10-20 08:00 CDT, encryptedAsJson = Base64 of ["body", "bodyCRC32", "keywords", "name", "sortText"]
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (9, 'p-301', 'Late-Breaking Abstract LB-01', NULL, 1412398800, 0, NULL, NULL, NULL, 'LB-01', 'late-breaking', NULL, 'Spondyloarthritis', NULL, 1413810000, 'all', NULL, 'Late-Breaking Abstract LB-01', 'eyJuYW1lIjoiQSBSYW5kb21pemVkIFRyaWFsIG9mIGFuIE9yYWwgSUwtMTcgUGF0aHdheSBJbmhpYml0b3IgaW4gUHNvcmlhdGljIEFydGhyaXRpcyIsImJvZHkiOiJNZXRob2RzOiA2MjAgcGF0aWVudHMgd2VyZSByYW5kb21pemVkIHRvIHRoZSBvcmFsIGluaGliaXRvciBvciBwbGFjZWJvIGZvciAyNCB3ZWVrcy5cblJlc3VsdHM6IEFDUjIwIHJlc3BvbnNlIHdhcyA1OCBwZXJjZW50IHZlcnN1cyAyNCBwZXJjZW50LiBTZXJpb3VzIGluZmVjdGlvbnMgd2VyZSByYXJlLiIsImJvZHlDUkMzMiI6IjM5NDYzNTgxOTkiLCJrZXl3b3JkcyI6InBzb3JpYXRpYyBhcnRocml0aXMsIElMLTE3LCB0cmlhbCIsInNvcnRUZXh0IjoiQSBSYW5kb21pemVkIFRyaWFsIG9mIGFuIE9yYWwgSUwtMTcgUGF0aHdheSBJbmhpYml0b3IgaW4gUHNvcmlhdGljIEFydGhyaXRpcyJ9');
-- embargo (body) until Mon 2014-10-20 08:00 CDT, encryptedAsJson = Base64 of ["body", "bodyCRC32"]
INSERT INTO papers (rowid, serverId, name, body, datePublished, truncated, fullPaper, authors, fullPaperIsDownload, number, paperType, bodyCRC32, category, subcategory, embargoDate, embargoType, keywords, sortText, encryptedAsJson) VALUES (10, 'p-302', 'Cardiovascular Safety of Febuxostat Versus Allopurinol: Final Results', NULL, 1412398800, 0, NULL, NULL, NULL, 'LB-02', 'late-breaking', NULL, 'Gout', 'Safety', 1413810000, 'body', 'gout, cardiovascular safety', 'Cardiovascular Safety of Febuxostat Versus Allopurinol: Final Results', 'eyJib2R5IjoiRmluYWwgYW5hbHlzaXMgb2YgNiwxMDAgcGF0aWVudHMgZm9sbG93ZWQgZm9yIGEgbWVkaWFuIG9mIDMyIG1vbnRocyBmb3VuZCBubyBkaWZmZXJlbmNlIGluIG1ham9yIGNhcmRpb3Zhc2N1bGFyIGV2ZW50cyBiZXR3ZWVuIHRoZSB0d28gZHJ1Z3MuIiwiYm9keUNSQzMyIjoiMzc0ODUwODcxNiJ9');
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (1, 1, 5);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (2, 1, 8);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (3, 2, 6);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (4, 2, 9);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (5, 3, 8);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (6, 3, 1);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (7, 4, 10);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (8, 5, 10);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (9, 5, 6);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (10, 6, 4);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (11, 7, 5);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (12, 7, 7);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (13, 8, 7);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (14, 9, 9);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (15, 9, 8);
INSERT INTO paperAuthors (rowid, paperId, speakerId) VALUES (16, 10, 1);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (1, 2, 'ses-102', 'p-101', NULL);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (2, 2, 'ses-102', 'p-102', NULL);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (3, 5, 'ses-103', 'p-103', 'A-01');
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (4, 5, 'ses-103', 'p-104', 'A-02');
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (5, 11, 'ses-203', 'p-105', NULL);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (6, 11, 'ses-203', 'p-106', NULL);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (7, 12, 'ses-204', 'p-107', 'B-01');
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (8, 12, 'ses-204', 'p-108', 'B-02');
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (9, 15, 'ses-301', 'p-301', NULL);
INSERT INTO sessionPapers (rowid, sessionId, sessionServerId, paperServerId, posterNumber) VALUES (10, 15, 'ses-301', 'p-302', NULL);

-- people (attendees, faculty, exhibitor staff, meeting staff), attendee_id is the server's attendee id
-- (friend requests, meeting staff). Person 10 is hidden.
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (1, 'Maria Alvarez', 'Professor of Medicine', 'Lakeshore University School of Medicine', 'Rheumatologist and clinical researcher.', '1 University Plaza', 'Suite 400', 'Chicago', 'IL', '60611', 'USA', 'malvarez@lakeshore-med.example', '+1 312 555 0111', 'http://m.appserver.example/rheum2014/img/person-alvarez.png', 'att-1001', 'per-1', 'dralvarez', NULL, 'http://www.linkedin.example/in/maria-alvarez', 'Alvarez, Maria', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (2, 'James Whitfield', 'Chief, Division of Rheumatology', 'Northfield Medical Center', NULL, NULL, NULL, 'Evanston', 'IL', NULL, 'USA', 'jwhitfield@northfield.example', NULL, 'http://m.appserver.example/rheum2014/img/person-whitfield.png', 'att-1002', 'per-2', NULL, NULL, NULL, 'Whitfield, James', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (3, 'Karen Holt', 'Nurse Practitioner', 'Riverside Clinic', NULL, NULL, NULL, 'Madison', 'WI', NULL, 'USA', 'karen.holt@riverside-clinic.example', '+1 608 555 0133', 'http://m.appserver.example/rheum2014/img/person-holt.png', 'att-1003', 'per-3', NULL, NULL, NULL, 'Holt, Karen', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (4, 'Daniel Reyes', 'Pediatric Rheumatologist', 'Children''s Hospital of the Lakes', NULL, NULL, NULL, 'Milwaukee', 'WI', NULL, 'USA', 'dreyes@childrens-lakes.example', '+1 414 555 0144', NULL, 'att-1004', 'per-4', 'dreyes_md', 'http://www.facebook.example/daniel.reyes', NULL, 'Reyes, Daniel', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (5, 'Sophie Martin', 'Rheumatologue', 'Hopital Saint-Louis', NULL, NULL, NULL, 'Lyon', NULL, NULL, 'France', 'sophie.martin@hopital.example', NULL, 'http://m.appserver.example/rheum2014/img/person-martin.png', 'att-1005', 'per-5', NULL, NULL, NULL, 'Martin, Sophie', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (6, 'Mark Donovan', 'Regional Sales Manager', 'Medix Pharmaceuticals', NULL, NULL, NULL, 'Chicago', 'IL', NULL, 'USA', 'mdonovan@medix-pharma.example', '+1 312 555 0102', 'http://m.appserver.example/rheum2014/img/person-donovan.png', 'att-2001', 'per-6', NULL, NULL, NULL, 'Donovan, Mark', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (7, 'Julia Brandt', 'Medical Science Liaison', 'Medix Pharmaceuticals', NULL, NULL, NULL, 'Chicago', 'IL', NULL, 'USA', 'jbrandt@medix-pharma.example', NULL, NULL, 'att-2002', 'per-7', NULL, NULL, NULL, 'Brandt, Julia', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (8, 'Kevin Park', 'Product Specialist', 'OrthoCare Devices', NULL, NULL, NULL, 'Columbus', 'OH', NULL, 'USA', 'kpark@orthocare.example', '+1 614 555 0121', NULL, 'att-2003', 'per-8', NULL, NULL, NULL, 'Park, Kevin', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (9, 'Rachel Stone', 'Meeting Manager', 'Lakeside Rheumatology Society', NULL, NULL, NULL, 'Chicago', 'IL', NULL, 'USA', 'rstone@lakeside-rheum.example', '+1 312 555 0190', 'http://m.appserver.example/rheum2014/img/person-stone.png', 'att-3001', 'per-9', NULL, NULL, NULL, 'Stone, Rachel', 0);
INSERT INTO people (rowid, name, title, company, bio, address1, address2, city, state, zip, country, email, phone, photoUrl, attendee_id, serverId, twitter, facebook, linkedin, sortText, hide) VALUES (10, 'Test Account', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'att-9999', 'per-10', NULL, NULL, NULL, 'Account, Test', 1);
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (1, 1, 'Faculty');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (2, 2, 'Faculty');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (3, 1, 'Attendees');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (4, 3, 'Attendees');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (5, 4, 'Attendees');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (6, 5, 'Attendees');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (7, 6, 'Exhibitor Staff');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (8, 7, 'Exhibitor Staff');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (9, 8, 'Exhibitor Staff');
INSERT INTO peopleGroups (rowid, personID, groupName) VALUES (10, 9, 'Meeting Staff');
INSERT INTO personAttributes (rowid, personId, name, value, visible) VALUES (1, 3, 'Specialty', 'Rheumatology Nursing', 1);
INSERT INTO personAttributes (rowid, personId, name, value, visible) VALUES (2, 4, 'Specialty', 'Pediatric Rheumatology', 1);
INSERT INTO personAttributes (rowid, personId, name, value, visible) VALUES (3, 4, 'Practice Website', 'http://www.reyes-rheum.example', 1);
INSERT INTO personAttributes (rowid, personId, name, value, visible) VALUES (4, 5, 'Languages', 'French, English', 1);
INSERT INTO personAttributes (rowid, personId, name, value, visible) VALUES (5, 6, 'Territory', 'Midwest', 1);
INSERT INTO personAttributes (rowid, personId, name, value, visible) VALUES (6, 6, 'crm_contact', 'MX-17', 0);

-- guided tours (no purchasable tour: product_id stays NULL), stops on booths, assets with image and audio
INSERT INTO guidedTours (rowid, serverId, name, description, imageURL, product_id) VALUES (1, 'tour-1', 'New Therapies Tour', 'Three stops on new treatments in the exhibit hall.', 'http://m.appserver.example/rheum2014/img/tour-new-therapies.png', NULL);
INSERT INTO guidedTours (rowid, serverId, name, description, imageURL, product_id) VALUES (2, 'tour-2', 'Patient Advocacy Walk', 'Meet the patient organizations and publishers.', 'http://m.appserver.example/rheum2014/img/tour-advocacy.png', NULL);
INSERT INTO tourStops (rowid, serverId, name, description, submissionId, position, exhibitorId, boothId, tourId) VALUES (1, 'stop-1', 'Urate Lowering Today', 'Medix shows its gout program.', NULL, 1, 'ex-medix', '1', 'tour-1');
INSERT INTO tourStops (rowid, serverId, name, description, submissionId, position, exhibitorId, boothId, tourId) VALUES (2, 'stop-2', 'Biosimilars', 'What switching means for patients.', NULL, 2, 'ex-biosim', '4', 'tour-1');
INSERT INTO tourStops (rowid, serverId, name, description, submissionId, position, exhibitorId, boothId, tourId) VALUES (3, 'stop-3', 'Rapid Diagnostics', 'Point-of-care testing in the clinic.', NULL, 3, 'ex-precision', '3', 'tour-1');
INSERT INTO tourStops (rowid, serverId, name, description, submissionId, position, exhibitorId, boothId, tourId) VALUES (4, 'stop-4', 'Support Groups', 'How patients find support near home.', NULL, 1, 'ex-apa', '8', 'tour-2');
INSERT INTO tourStops (rowid, serverId, name, description, submissionId, position, exhibitorId, boothId, tourId) VALUES (5, 'stop-5', 'Lupus Nephritis Poster', 'Poster A-01 on complement and renal flares.', 'p-103', 2, NULL, '10', 'tour-2');
INSERT INTO tourStops (rowid, serverId, name, description, submissionId, position, exhibitorId, boothId, tourId) VALUES (6, 'stop-6', 'Patient Education Books', 'Guides written for patients.', NULL, 3, 'ex-rheumpress', '9', 'tour-2');
INSERT INTO tourStopAssets (rowid, serverId, description, imageURL, audioURL, tourStopId) VALUES (1, 'asset-1', 'Introduction by Medix', 'http://m.appserver.example/rheum2014/img/tour-stop-1.png', 'http://m.appserver.example/rheum2014/handouts/tour-stop-1.mp3', 'stop-1');
INSERT INTO tourStopAssets (rowid, serverId, description, imageURL, audioURL, tourStopId) VALUES (2, 'asset-2', 'A short talk on biosimilars', 'http://m.appserver.example/rheum2014/img/tour-stop-2.png', 'http://m.appserver.example/rheum2014/handouts/tour-stop-2.mp3', 'stop-2');
INSERT INTO tourStopAssets (rowid, serverId, description, imageURL, audioURL, tourStopId) VALUES (3, 'asset-3', 'Assay demonstration', 'http://m.appserver.example/rheum2014/img/tour-stop-3.png', 'http://m.appserver.example/rheum2014/handouts/tour-stop-3.mp3', 'stop-3');
INSERT INTO tourStopAssets (rowid, serverId, description, imageURL, audioURL, tourStopId) VALUES (4, 'asset-4', 'Welcome from the Alliance', 'http://m.appserver.example/rheum2014/img/tour-stop-4.png', 'http://m.appserver.example/rheum2014/handouts/tour-stop-4.mp3', 'stop-4');
INSERT INTO tourStopAssets (rowid, serverId, description, imageURL, audioURL, tourStopId) VALUES (5, 'asset-5', 'Poster overview', 'http://m.appserver.example/rheum2014/img/tour-stop-5.png', NULL, 'stop-5');
INSERT INTO tourStopAssets (rowid, serverId, description, imageURL, audioURL, tourStopId) VALUES (6, 'asset-6', 'Featured titles', 'http://m.appserver.example/rheum2014/img/tour-stop-6.png', 'http://m.appserver.example/rheum2014/handouts/tour-stop-6.mp3', 'stop-6');

-- local places: latitude and longitude are real values (latitude ~41.8, longitude ~-87.6)
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (1, 'Trattoria Lago', 'Handmade pasta ten minutes from the convention center.', 'www.trattoria-lago.example', '2200 S Lake Avenue, Chicago', 41.8531, -87.619, 'lp-1', '+1 312 555 0201', 'Restaurants', 'Italian');
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (2, 'Prime Cut Steakhouse', 'Steaks and seafood, reservations recommended.', 'www.primecut.example', '1400 S Wabash Avenue, Chicago', 41.8637, -87.6259, 'lp-2', '+1 312 555 0202', 'Restaurants', 'Steakhouse');
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (3, 'Bean There Cafe', 'Coffee, pastries and light lunch.', NULL, '2301 S King Drive, Chicago', 41.851, -87.6165, 'lp-3', NULL, 'Restaurants', 'Cafe');
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (4, 'Lakeshore Grand Hotel', 'The headquarters hotel with shuttle service to the convention center.', 'www.lakeshore-grand.example', '2233 S Lake Avenue, Chicago', 41.8515, -87.618, 'lp-4', '+1 312 555 0204', 'Hotels', 'Headquarters Hotel');
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (5, 'Riverside Suites', 'Partner hotel with special meeting rates.', 'www.riverside-suites.example', '500 W Cermak Road, Chicago', 41.8528, -87.64, 'lp-5', '+1 312 555 0205', 'Hotels', 'Partner Hotel');
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (6, 'City Art Museum', 'Free entry for badge holders on Sunday.', 'www.city-art-museum.example', '111 S Museum Drive, Chicago', 41.8796, -87.6237, 'lp-6', '+1 312 555 0206', 'Attractions', 'Museums');
INSERT INTO localPlaces (rowid, name, description, website, address, latitude, longitude, serverId, phone, type, subtype) VALUES (7, 'Harbor Lights Pier', 'Boat tours and views of the skyline.', NULL, '600 E Pier Avenue, Chicago', 41.8917, -87.6086, 'lp-7', NULL, 'Attractions', 'Sightseeing');

-- library and show documents (type daily = Show Dailies)
INSERT INTO books (rowid, name, imageUrl, description, type, serverId, sortText) VALUES (1, 'Clinical Rheumatology Handbook, 5th Edition', 'http://m.appserver.example/rheum2014/img/book-handbook.png', 'The pocket reference for rheumatology practice.', 'Book', 'book-1', 'Clinical Rheumatology Handbook');
INSERT INTO books (rowid, name, imageUrl, description, type, serverId, sortText) VALUES (2, 'Journal of Sample Rheumatology', 'http://m.appserver.example/rheum2014/img/book-journal.png', 'Monthly peer-reviewed journal of the society.', 'Journal', 'book-2', 'Journal of Sample Rheumatology');
INSERT INTO books (rowid, name, imageUrl, description, type, serverId, sortText) VALUES (3, 'Living Well with Gout', NULL, NULL, NULL, 'book-3', 'Living Well with Gout');
INSERT INTO bookLinks (rowid, bookId, name, url, price) VALUES (1, 1, 'Print edition', 'http://shop.rheumpress.example/handbook', '$89.00');
INSERT INTO bookLinks (rowid, bookId, name, url, price) VALUES (2, 1, 'E-book', 'http://shop.rheumpress.example/handbook-ebook', '$59.00');
INSERT INTO bookLinks (rowid, bookId, name, url, price) VALUES (3, 2, 'Subscribe', 'http://shop.rheumpress.example/journal', '$120.00 per year');
INSERT INTO bookLinks (rowid, bookId, name, url, price) VALUES (4, 3, 'Order a copy', 'http://shop.rheumpress.example/gout-guide', '$12.95');
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (1, 'doc-1', 'http://m.appserver.example/rheum2014/handouts/final-program.pdf', 'Final Program', 'document');
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (2, 'doc-2', 'http://m.appserver.example/rheum2014/handouts/floor-plan.pdf', 'Exhibit Hall Floor Plan', 'document');
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (3, 'doc-3', 'http://m.appserver.example/rheum2014/handouts/cme-instructions.pdf', 'CME Credit Instructions', 'document');
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (4, 'doc-4', 'http://m.appserver.example/rheum2014/handouts/daily-day1.pdf', 'Daily News - Saturday', 'daily');
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (5, 'doc-5', 'http://m.appserver.example/rheum2014/handouts/daily-day2.pdf', 'Daily News - Sunday', 'daily');
INSERT INTO documents (rowid, serverId, url, name, type) VALUES (6, 'doc-6', 'http://m.appserver.example/rheum2014/handouts/daily-day3.pdf', 'Daily News - Monday', 'daily');

-- conference alerts: alert-4 is not for Android (android = 0), alert-3 comes from exhibitor 1
-- Sat 2014-10-18 07:30 CDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android, fromExhibitorId) VALUES (1, 'alert-1', 1413635400, 'Welcome to the Sample Rheumatology Meeting', 'Registration opens at 7:00 in the Level 2 lobby.' || char(10) || 'The Opening Plenary starts at 8:00 in Ballroom A.', 1, NULL);
-- Sat 2014-10-18 11:45 CDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android, fromExhibitorId) VALUES (2, 'alert-2', 1413650700, 'Room change', 'The Pediatric Rheumatology Forum has moved to Room 202.', 1, NULL);
-- Sun 2014-10-19 09:45 CDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android, fromExhibitorId) VALUES (3, 'alert-3', 1413729900, 'Live demo at booth 101', 'Medix Pharmaceuticals presents the new Urelix tablets at 10:30 at booth 101.', 1, 1);
-- Sun 2014-10-19 15:00 CDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android, fromExhibitorId) VALUES (4, 'alert-4', 1413748800, 'App update for iPhone', 'A new version of the app is available in the App Store.', 0, NULL);
-- Mon 2014-10-20 07:45 CDT
INSERT INTO conferenceAlerts (rowid, serverId, date, status, description, android, fromExhibitorId) VALUES (5, 'alert-5', 1413809100, 'Late-breaking abstracts released', 'The late-breaking abstracts are now in the app. Visit http://m.appserver.example/rheum2014/late-breaking.html for the press release.', 1, NULL);

-- surveys: surv-session (schedule attribute survey_id of s101 and session 10), its per-speaker child
-- surv-session-speaker (parentId), surv-lead (show.json lead_survey_id), surv-exh (show.json exhibitor_survey_id)
INSERT INTO surveys (rowid, name, intro, serverId, parentId) VALUES (1, 'Session Evaluation', 'Please tell us about this session.', 'surv-session', NULL);
INSERT INTO surveys (rowid, name, intro, serverId, parentId) VALUES (2, 'Speaker Evaluation', 'Please rate each speaker.', 'surv-session-speaker', 'surv-session');
INSERT INTO surveys (rowid, name, intro, serverId, parentId) VALUES (3, 'Lead Qualification', 'Qualify this contact for follow-up.', 'surv-lead', NULL);
INSERT INTO surveys (rowid, name, intro, serverId, parentId) VALUES (4, 'Exhibitor Feedback', 'Tell us about your visit.', 'surv-exh', NULL);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (1, 'Instructions', 'instructions', 1, 'Rate each item from 1 (poor) to 5 (excellent).', 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (2, 'About this session', 'session_description', 2, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (3, 'Overall, how would you rate this session?', 'rating', 3, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (4, 'Was the level of the content right for you?', 'singleselect', 4, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (5, 'Which topics should be covered next year?', 'multiselect', 5, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (6, 'Rate the speakers', 'speakers', 6, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (7, 'Speaker evaluation', 'extendedspeakers', 7, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (8, 'Comments', 'text', 8, NULL, 1);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (9, 'Quality of the presentation', 'rating', 1, NULL, 2);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (10, 'Knowledge of the subject', 'rating', 2, NULL, 2);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (11, 'Purchase timeframe', 'singleselect', 1, NULL, 3);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (12, 'Products of interest', 'multiselect', 2, NULL, 3);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (13, 'Interest level', 'rating', 3, NULL, 3);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (14, 'Follow-up notes', 'text', 4, NULL, 3);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (15, 'How helpful was this exhibitor?', 'rating', 1, NULL, 4);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (16, 'Would you recommend this exhibitor to a colleague?', 'singleselect', 2, NULL, 4);
INSERT INTO surveyQuestions (rowid, question, answerType, questionIndex, instructionsText, surveyId) VALUES (17, 'Comments', 'text', 3, NULL, 4);
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (1, 4, 0, 'Too basic');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (2, 4, 1, 'About right');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (3, 4, 2, 'Too advanced');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (4, 5, 0, 'Biologics');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (5, 5, 1, 'Imaging');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (6, 5, 2, 'Pediatrics');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (7, 5, 3, 'Practice management');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (8, 11, 0, 'Within 3 months');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (9, 11, 1, '3 to 12 months');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (10, 11, 2, 'No plans');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (11, 12, 0, 'Urelix');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (12, 12, 1, 'Biologic Autoinjector');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (13, 12, 2, 'Educational material');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (14, 16, 0, 'Yes');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (15, 16, 1, 'No');
INSERT INTO surveyQuestionChoices (rowid, surveyQuestionId, choiceIndex, choice) VALUES (16, 16, 2, 'Not sure');

-- treasure hunts (codes are checked by the server)
INSERT INTO treasureHunts (rowid, serverId, name) VALUES (1, 'hunt-1', 'Exhibit Hall Passport');
INSERT INTO treasureHunts (rowid, serverId, name) VALUES (2, 'hunt-2', 'Poster Walk');

-- translations (Utils.get*Translation): objectId is the rowid the screen passes, language the 'language' preference
-- (a locale such as fr-FR)
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (1, 'session', '1', 'title', 'fr-FR', 'Plénière d''ouverture : l''année en rhumatologie');
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (2, 'session', '1', 'description', 'fr-FR', 'Un tour d''horizon des principales avancées cliniques et fondamentales de l''année.');
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (3, 'speaker', '1', 'title', 'fr-FR', 'Professeure de médecine');
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (4, 'exhibitor', '1', 'description', 'fr-FR', 'Medix développe des traitements de la goutte et de la polyarthrite rhumatoïde.');
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (5, 'product', '1', 'name', 'fr-FR', 'Urelix comprimés à libération prolongée');
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (6, 'track', '1', 'title', 'fr-FR', 'Science clinique');
INSERT INTO translations (rowid, objectType, objectId, field, language, value) VALUES (7, 'category', '1', 'name', 'fr-FR', 'Produits pharmaceutiques');

-- geofenced alerts: the one the app's sync records as triggered (SyncEngine.getTestGeofencedData)
INSERT INTO geofencedAlerts (rowid, serverId, title, description) VALUES (1, '6f0b9be3ff1bc23929fdc864e53437c9', 'Welcome to Exhibit Hall A', 'Pick up your exhibit hall map at the information desk by the entrance.');
