/*
 * Performs one HTTP request off the main thread and hands the result back on it. doInBackground
 * opens the connection with ten-second timeouts and applies the queued headers. It then writes
 * either the raw post data or a multipart body built from the post data and the listed files, and
 * reads the whole reply. onPostExecute then routes the result to onResponse or to OnFail with the
 * request id. Any exception during the work is printed, and the preliminary response, carrying
 * only the callback and id, is returned instead.
 */
package com.galreto.httpHelper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpTask extends AsyncTask <HttpRequest, String, HttpResponse> {

    // По умолчанию выполняем задачу в фоне
    // После выполнения, отправляем ответ клиенту
    protected void onPostExecute (HttpResponse response) {
          super.onPostExecute(response);
        // Runs on the main thread. Only a code equal to HTTP_OK (200) counts as success, and any
        // other value goes to OnFail with the request id.
        if (response.getResponseCode() == HttpURLConnection.HTTP_OK){
            response.getCallback().onResponse(response);
        }
        else {
            response.getCallback().OnFail(response.getId());
        }
    }

    // 1 - Получаем запрос
    @Override
    protected HttpResponse doInBackground(HttpRequest... inputArgs) {
        HttpURLConnection connection = null;
        HttpResponse response = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         // The response is created before the try so that even a failed attempt returns an object
         // with the callback and id the caller needs.
         response = new HttpResponse();
         HttpRequest input = inputArgs[0];
         int id = input.getId();
         response.setCallback(input.getCallback());
         response.setId(id);
        try {
            // 2 - Проверяем, валидный ли нам пришел запрос
            if ( input != null
                    && input.getURL() != null
                    && input.getMethod() != null) {
                List<String> files = input.getFileNames();
                // Any file name, even an empty one that is later skipped, switches the request to
                // multipart.
                boolean isMultipart = !files.isEmpty();
                // 3 - Создание и подготовка экземпляра соединения
                URL url = new URL(input.getURL());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // Если это POST, то надо настроить
                // вывод в поток
                if ("POST".equals(input.getMethodString())) {
                    connection.setDoOutput(true);
                }

                // 4 - Добавляем передаваемые заголовки
                if(input.getHeaders()!=null) {
                    for (Map.Entry<String, String> entry : input.getHeaders().entrySet()) {
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.setRequestMethod(input.getMethodString());
                // The boundary in this header must match the delimiters written into the body
                // below, and both use the same literal.
                if (isMultipart)
                    connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + "__---------------");
                // 5 - Добавляем данные для POST
                if (input.getPostData() != null ) {
                    if (isMultipart) {
                        // Post data is read as form fields. For example, "a=1&b=x=y" gives field a
                        // with "1" and field b with "x=y", because the split at '=' is limited to
                        // two pieces. A part with no '=' has no value element, so it throws and
                        // the request ends on the failure path.
                        String [] parts = new String(input.getPostData()).split("&");

                        for (String part: parts) {
                            String[] keyvalue = part.split("=", 2);
                            buffer.write(("--").getBytes());
                            buffer.write(("__---------------").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write(("Content-Disposition: form-data; name=\""+keyvalue[0]+"\"").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write(("Content-Type: text/plain").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write((keyvalue[1]).getBytes());
                            buffer.write(("\r\n").getBytes());
                        }

                        int formCounter = 0;
                        for (String filePath : files) {
                            // The counter advances before the empty-path check, so the paths ["",
                            // "/p/a.png"] give the field name attached_file_2.
                            formCounter++;

                            if(filePath.isEmpty())
                                continue;

                            buffer.write(("--").getBytes());
                            buffer.write(("__---------------").getBytes());
                            buffer.write(("\r\n").getBytes());

                            int slashLastIndex = filePath.lastIndexOf("/");
                            int pointLastIndex = filePath.lastIndexOf(".");

                            String keyName = "attached_file_" + formCounter;

                            // The filename is the text after the last '/': "/sdcard/p/a.png" gives
                            // "a.png", and a path with no slash (index -1) is used whole.
                            buffer.write(("Content-Disposition: form-data; name=\""+keyName+"\"; filename=\""+filePath.substring(slashLastIndex+1)+"\"").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write(("Content-Type: application/octet-stream").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write(("Content-Transfer-Encoding: binary").getBytes());
                            buffer.write(("\r\n").getBytes());
                            buffer.write(("\r\n").getBytes());
                            File sourceFile = new File(filePath);
                            FileInputStream fileInputStream = new FileInputStream(sourceFile);
                            // The file is copied into the in-memory body 1024 bytes at a time. A
                            // missing file throws from the stream constructor and fails the
                            // request.
                            int bufferSize = 1024;
                            byte[] fileBuffer = new byte[bufferSize];
                            int bytesRead;
                            while ((bytesRead = fileInputStream.read(fileBuffer )) != -1) {
                                buffer.write(fileBuffer,0,bytesRead);
                            }
                            fileInputStream.close();

                            buffer.write(("\r\n").getBytes());
                        }

                        // The closing delimiter carries the extra trailing '--' that ends the
                        // multipart body.
                        buffer.write(("--").getBytes());
                        buffer.write(("__---------------").getBytes());
                        buffer.write(("--").getBytes());

                        // The length is taken from the finished buffer, so it counts every field
                        // and file byte written above.
                        String postDataLength = (buffer.size()+"");

                        connection.addRequestProperty("Content-Length", postDataLength );

                    }
                    else {
                        buffer.write(input.getPostData());
                    }


                    // A write error is logged and ends the request, which then reports failure.
                    try {
                        DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                             os.write(buffer.toByteArray());

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }

                // For a GET this opens the connection. After a body write the connection is
                // already open, and this call has no further effect.
                connection.connect();
                int responseCode = connection.getResponseCode();
                byte[] returnData;
                if(responseCode== HttpURLConnection.HTTP_OK) {
                    returnData = readStream(connection.getInputStream()) ;

                }
                else
                {
                    // A non-200 reply is read from the error stream so its body is still returned.
                    // If that stream is null, readStream throws and the outer catch keeps the
                    // preliminary response.
                    returnData = readStream(connection.getErrorStream()) ;
                }
                // Only this path replaces the preliminary response with one that carries the real
                // status code and body.
                response = new HttpResponse(responseCode,returnData,input.getCallback(),input.getId());
            }
            else {
                throw new Exception();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
        return response;
    }
    // 2 - Получаем данные из потока
    private byte [] readStream(InputStream in){
        // Bytes are read straight from the raw stream in 4096-byte chunks. The reader wraps the
        // stream only so that closing it in finally also closes the stream. An IOException during
        // the read is printed, and the bytes gathered so far are returned.
        BufferedReader reader = null;
        byte []bufferByte = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try{
            reader = new BufferedReader(new InputStreamReader(in));
            int count;
            while (-1 != (count = in.read(bufferByte))) {
                                baos.write(bufferByte, 0, count);
            }
        } catch (IOException ex) {
                ex.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return baos.toByteArray();
    }
}
