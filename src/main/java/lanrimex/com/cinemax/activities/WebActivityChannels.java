/*
 * Opens an in-app browser on a fixed start page where the user can type other URLs, and captures
 * downloads the page starts. The file name is taken from the Content-Disposition header, and the
 * file is fetched on a background AsyncTask into an "iptv" folder under the external cache
 * directory. A plain file is handed to ChannelsListActivity as a local path. A name ending in .zip
 * is first unpacked to a .m3u file, trying gzip and then zip, and the result is handed over the
 * same way. A tip dialog is shown on the first visit, tracked by a stored preference flag.
 */
package lanrimex.com.cinemax.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkView;

import lanrimex.com.cinemax.App;
import lanrimex.com.cinemax.R;

public class WebActivityChannels extends AppCompatActivity {

    XWalkView webView;
    EditText urlInput;
    ImageButton sendButton;
    String defaultUrl = "https://iptv4sat.com";

    // tries gzip first, falls back to zip
    public void decompressFile(String url)
    {
        // The argument is a local file path. The output name swaps ".zip" for ".m3u" and then
        // every space for a dot, so /cache/iptv/my list.zip becomes /cache/iptv/my.list.m3u.
        String new_file = url.replace(".zip", ".m3u");
        FileInputStream iszip = null;
        try {
            byte[] buffer = new byte[1024];
            new_file = new_file.replace(" ", ".");
            iszip = new FileInputStream(url);
            // GZIPInputStream reads the header in its constructor and throws an IOException when
            // the file is not gzip, which sends control to the zip branch below.
            GZIPInputStream zis = new GZIPInputStream(iszip);
            FileOutputStream fileOutputStream = new FileOutputStream(new_file);
            int length;
            while ((length = zis.read(buffer)) > 0){
                fileOutputStream.write(buffer, 0, length);
            }
            zis.close();
            fileOutputStream.close();
            System.out.println("The file was decompressed successfully!");
            // is_file=true tells ChannelsListActivity to read the url extra as a local path.
            Intent intent = new Intent(this, ChannelsListActivity.class);
            intent.putExtra("is_file", true);
            intent.putExtra("url", new_file);
            startActivity(intent);

        } catch (IOException e) {
            e.printStackTrace();
            // The file is opened again from the start, since the gzip attempt already read from
            // the first stream.
            ZipInputStream zip_is = null;
            try {
                new_file = new_file.replace(" ", ".");
                byte[] buffer = new byte[1024];
                iszip = new FileInputStream(url);
                zip_is = new ZipInputStream(iszip);
                FileOutputStream fileOutputStream = new FileOutputStream(new_file);
                // position the stream at the first entry, otherwise read() returns -1
                zip_is.getNextEntry();
                int length;
                // Only the first archive entry is copied out; any further entries are ignored.
                while ((length = zip_is.read(buffer)) > 0){
                    fileOutputStream.write(buffer, 0, length);
                }
                zip_is.close();
                fileOutputStream.close();
                System.out.println("The file was decompressed successfully!");
                Intent intent = new Intent(this, ChannelsListActivity.class);
                intent.putExtra("is_file", true);
                intent.putExtra("url", new_file);
                startActivity(intent);

            } catch (IOException e2){e2.printStackTrace();}

        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * stops a sibling such as iptv2 from matching iptv, and a name like ../x.m3u returns false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs on the background task. It returns true once a 200 response has been saved and the next
     * step started, and false for a rejected name or any other status code; I/O errors reach the
     * caller.
     */
    public boolean downloadFile(String fileUrl, String fileName) throws IOException {
        final int BUFFER_SIZE = 4096;
        String savePath = "";
        //delete if has one with same file name
        File file  = new File(getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/iptv/" + fileName);
        // The name is checked before anything is deleted or written, so a name that resolves
        // outside the folder touches no file.
        if(!isInsideDir(new File(getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/iptv/"), file)){
            System.out.println("Invalid file name: " + fileName);
            return false;
        }
        // Deleting any existing copy first makes a repeat download replace it.
        if(file.exists()){
            try {
                file.delete();
            }catch (Exception e){e.printStackTrace();}
        }
        //create directory
        try{
            // savePath ends with a slash, so appending fileName gives a path inside the iptv
            // folder.
            savePath = getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/iptv/";
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        URL url = new URL(fileUrl);
        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request and waits for the status line before anything is
        // written.
        int responseCode = httpConn.getResponseCode();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // opens input stream from the HTTP connection
            InputStream inputStream = httpConn.getInputStream();
            String saveFilePath = savePath  + fileName;

            // opens an output stream to save into file
            FileOutputStream outputStream = new FileOutputStream(saveFilePath);

            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.close();
            inputStream.close();

            System.out.println("File downloaded");
            httpConn.disconnect();
            // The choice rests on the header-supplied name, not the content; decompressFile then
            // detects gzip or zip by trying each in turn.
            if(fileName.endsWith(".zip")){
                decompressFile(saveFilePath);
            }
            else{
                Intent intent = new Intent(this, ChannelsListActivity.class);
                intent.putExtra("is_file", true);
                intent.putExtra("url", saveFilePath);
                startActivity(intent);
            }
            return true;
        } else {
            System.out.println("No file to download. Server replied HTTP code: " + responseCode);
            httpConn.disconnect();
            return false;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_channels);
        sendButton = (ImageButton)findViewById(R.id.send_button_web);
        urlInput  = (EditText)findViewById(R.id.edit_text_url);
        urlInput.setText(defaultUrl);
        urlInput.setSelection(defaultUrl.length());
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button ignores input of five characters or fewer after trimming; the Done
                // key below loads the text without that check.
                if(urlInput.getText().toString().trim().length() > 5)
                    webView.loadUrl(urlInput.getText().toString().trim());
            }
        });
        webView = (XWalkView)findViewById(R.id.webview);
        //send url on enter
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    webView.loadUrl(urlInput.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });
        webView.loadUrl(defaultUrl);

        webView.setDownloadListener(new XWalkDownloadListener(this) {
            @Override
            public void onDownloadStart(final String url, final String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //offline download
                try {
                    // Takes the text after the last "filename=", cuts it at the first semicolon,
                    // trims it and removes quotes, so attachment; filename="list.m3u"; size=10
                    // gives list.m3u. A header without filename= gives the text before its first
                    // semicolon.
                    final String fileName = contentDisposition.split("filename=")[contentDisposition.split("filename=").length - 1].split(";")[0].trim().replace("\"", "");

                    // The fetch runs in doInBackground because network access is not allowed on
                    // the main thread; its errors are only logged.
                    AsyncTask<String, Boolean, String> task = new AsyncTask<String, Boolean, String>() {
                        @Override
                        protected String doInBackground(String... downloadFile) {
                            try {
                                downloadFile(url, fileName);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };
                    task.execute();
                }catch (Exception e){e.printStackTrace();}
            }
        });

        // The flag defaults to true and is cleared at once, so the tip appears at most once, even
        // if the screen is closed during the delay.
        if(App.getInstance().prefs.getBoolean("fist_time_web_iptv", true)){
            App.getInstance().prefs.edit().putBoolean("fist_time_web_iptv",false).apply();
            //show dialog tut
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    AlertDialog alertDialog = new AlertDialog.Builder(WebActivityChannels.this).create();
                    alertDialog.setTitle( "Tip");
                    alertDialog.setCancelable(false);
                    alertDialog.setIcon(R.drawable.ic_action_live_help);
                    alertDialog.setMessage(getString(R.string.web_browser_iptv_message));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    alertDialog.show();
                }
            }, 4000);
        }



    }
}
