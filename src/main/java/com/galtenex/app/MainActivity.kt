/*
 * Runs the whole Compose UI in this one activity: onCreate wraps AppShell in a Surface inside a
 * Material 3 light theme whose primary colour is GreekBlue, so every screen inherits that colour.
 */
package com.galtenex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme

// Startet die App: die Shell haelt Sitzung, Anmeldung und Navigation.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = GreekBlue)) {
                Surface { AppShell() }
            }
        }
    }
}
