/*
 * Shows the introduction text for the installed app version. getText downloads the text on a
 * background AsyncTask behind a progress dialog, and onPostExecute hands it to showContent on the
 * UI thread. downNewText fetches a text file from the update server under the current version's
 * folder; it falls back to a bundled asset when the URL or the network fails. showContent splits
 * the text into a title, a full-content section and a new-features section, using the first two
 * lines and the localized update-feature label as markers.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.VersionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppIntroductionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_introduction);
        setTitleBar(R.string.activity_title_app_introduction);

        // The text view is kept invisible until showContent runs, so the layout keeps its space
        // but shows nothing while loading.
        findViewById(R.id.text).setVisibility(View.INVISIBLE);
        getText();
    }

    private void showContent(String text){
        findViewById(R.id.text).setVisibility(View.VISIBLE);

        // The text must have at least two lines: line one is the title, and line two is the
        // heading that starts the full-content section. With fewer lines, labels[1] throws.
        String[] labels = text.split("\n");
        String title = labels[0];
        String subTitleAll = labels[1];
        String subTitleNew = getString(R.string.label_update_feature);
        String contentAll = getContentAll(text, subTitleAll, subTitleNew);
        String contentNew = getContentNew(text);

        ((TextView)findViewById(R.id.title)).setText(title);
        ((TextView)findViewById(R.id.sub_title_all)).setText(subTitleAll);
        ((TextView)findViewById(R.id.content_all)).setText(contentAll);
        ((TextView)findViewById(R.id.sub_title_new)).setText(subTitleNew);
        ((TextView)findViewById(R.id.content_new)).setText(contentNew);
    }

    private void getText(){
        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                return downNewText();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showProgressDialog();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                dismissProgressDialog();
                showContent(s);
            }
        };
        task.execute();
    }

    public String downNewText(){
        try {
            String textUrl = Urls.UPDATE_URL + "/" + VersionInfo.getVersion(this)+"/upgradetext.txt";
            URL url = new URL(textUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            // The connection waits at most 4 seconds to connect and 40 seconds between reads. A
            // timeout surfaces as an IOException and leads to the asset fallback.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(40000);
            InputStream inStream = conn.getInputStream();
            byte[] data = readStream(inStream);
            // The response body is decoded as UTF-8.
            return new String(data,"utf-8");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This line is reached only after an exception, so the bundled asset text is shown
        // whenever the download fails.
        return FileUtils.getAssetText(context, "updatetext.txt");
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and returns all the bytes from memory; a
     * null stream gives null. The stream is not closed here.
     */
    public static byte[] readStream(InputStream inStream) throws IOException {
        if(inStream != null) {
            byte[] buffer = new byte[1024];
            int len = -1;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            while( (len=inStream.read(buffer)) != -1){
                outStream.write(buffer, 0, len);
            }
            return outStream.toByteArray();
        }else{
            return null;
        }
    }

    /**
     * Collects the lines from the first one starting with start up to, but not including, the
     * first one starting with end; neither flag ever resets. For example, lines T, S, x, N, y with
     * start S and end N give "S\nx". If the end line comes before the start line, nothing is
     * collected.
     */
    private String getContentAll(String origin, String start, String end){
        StringBuilder result = new StringBuilder();
        boolean starts = false;
        boolean ends = false;
        String[] lines = origin.split("\n");
        for(String line: lines){
            if (line.startsWith(start)){
                starts = true;
            }
            if (line.startsWith(end)) {
                ends = true;
            }

            if(starts&&!ends){
                result.append(line).append("\n");
            }
        }
        // Drops the trailing newline that was added after the last collected line.
        if (result.toString().endsWith("\n")){
            result.deleteCharAt(result.length()-1);
        }
        return result.toString();
    }

    /**
     * Returns every line after the first line starting with the update-feature label, skipping any
     * line that itself starts with the label. For example, lines a, N, b, c with label N give
     * "b\nc".
     */
    private String getContentNew(String origin){
        String endString = getString(R.string.label_update_feature);
        String[] lines = origin.split("\n");
        boolean detect = false;
        StringBuilder result = new StringBuilder();
        for(String line: lines){
            if (line.startsWith(endString)){
                detect = true;
                continue;
            }
            if(detect){
                result.append(line).append("\n");
            }
        }
        if (result.toString().endsWith("\n")){
            result.deleteCharAt(result.length()-1);
        }
        return result.toString();
    }
}
