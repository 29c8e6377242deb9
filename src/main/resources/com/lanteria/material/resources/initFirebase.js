// Starts the page's Firebase app with the configuration declared just before this script (config).
firebase.initializeApp(config);
