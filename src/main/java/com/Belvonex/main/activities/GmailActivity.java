/*
 * An empty subclass of AppCompatActivity that adds no members.
 */
package com.Belvonex.main.activities;

import android.support.v7.app.AppCompatActivity;

public class GmailActivity extends AppCompatActivity {
}
