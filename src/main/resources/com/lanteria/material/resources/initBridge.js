// The sign-in operations the program calls, each reporting back through window.javaAuth.

// The user as the program reads it: {"email", "displayName", "id"}, all three always present.
function userJSON(user) {
    return JSON.stringify({
        email: user.email,
        displayName: user.displayName || "",
        id: user.uid
    });
}

function reportError(error) {
    javaAuth.error(error.code, error.message);
}

function loginUser(email, password) {
    firebase.auth().signInWithEmailAndPassword(email, password).then(function (credential) {
        javaAuth.onsignin(userJSON(credential.user));
    }, reportError);
}

// Creating an account also signs the new user in on this page, so updateUser and sendEmail
// that follow act on it.
function createUser(email, password) {
    firebase.auth().createUserWithEmailAndPassword(email, password).then(function (credential) {
        javaAuth.success(userJSON(credential.user));
    }, reportError);
}

function signOut() {
    firebase.auth().signOut().then(function () {
        javaAuth.onsignout("true");
    }, function () {
        javaAuth.onsignout("false");
    });
}

function updateUser(name) {
    firebase.auth().currentUser.updateProfile({displayName: name}).then(null, reportError);
}

// Sends the verification e-mail to the signed-in user, then reports the given message as a success.
function send(message) {
    firebase.auth().currentUser.sendEmailVerification().then(function () {
        javaAuth.success(message);
    }, reportError);
}

function sendEmail() {
    firebase.auth().currentUser.sendEmailVerification().then(null, reportError);
}
