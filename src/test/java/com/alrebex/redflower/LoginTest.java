package com.alrebex.redflower;

import android.widget.TextView;

import com.alrebex.redflower.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J1: logging in from the launcher screen. */
public class LoginTest extends AppTestBase {

    @Test
    public void teacherLogsInToHomeOfFirstClass() {
        MainActivity main = login("teacher", "123456");
        waitUntil("home", () -> main.findViewById(R.id.btnclass) != null);
        assertEquals("三年级1班", ((TextView) main.findViewById(R.id.btnclass)).getText().toString());
    }
}
