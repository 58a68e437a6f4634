/*
 * An empty activity that the splash and login screens open as the signed-in destination.
 */
package com.draretec.activity;

import androidx.appcompat.app.AppCompatActivity;

public class DemoActivity extends AppCompatActivity {
}
