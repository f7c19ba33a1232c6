package com.ralmetix.countdown;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Keeps the app's stored values in one ini file in the given folder, read afresh on every call so
 * that every screen and the next start see what another one stored.
 */
public class IniReader {

    Context m_context;
    File m_file;

    public IniReader(Context context, String dir) {
        m_context = context;
        m_file = new File(dir, "countdown.ini");
    }

    Properties load() {
        Properties props = new Properties();
        if (m_file.exists()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(m_file), "UTF-8")) {
                props.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return props;
    }

    public String getIni(String key) {
        return load().getProperty(key, "");
    }

    public void setIni(String key, String value) {
        Properties props = load();
        props.setProperty(key, value);
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(m_file), "UTF-8")) {
            props.store(writer, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Shown through the application, so that it stays after the calling screen has finished
    public void messageBox(String text) {
        Toast.makeText(m_context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public String toURLEncoded(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String IntToString(int value) {
        return String.valueOf(value);
    }
}
