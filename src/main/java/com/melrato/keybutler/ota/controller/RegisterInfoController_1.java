package com.melrato.keybutler.ota.controller;

/**
 * Holds why an account's details are asked for; the add-client page passes it on with a found
 * account.
 */
public class RegisterInfoController_1 {

    public enum Purpose {
        CHANGE_EMAIL
    }
}
