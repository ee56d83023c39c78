/*
 * Runs one license-server exchange as an AsyncTask. onPreExecute reports the start, and
 * doInBackground POSTs a serialized CenLCSMessage and turns a 200 reply into a CenLCSResponse.
 * onPostExecute then dispatches the result to the EventHandler on the UI thread. A successful
 * response is kept in a static field shared by all instances, so later tasks return it without
 * contacting the server until clearLastResponse is called.
 */
package com.dalnemex.tinyterm;

import android.content.Context;
import android.os.AsyncTask;

import com.dalnemex.tinyterm.te.TEDebug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CenLicenseCheckTask extends AsyncTask<CenLCSMessage, Void, CenLCSResponse> {

	/**
	 * The boolean callbacks report whether the handler accepted the data; returning false makes
	 * the task call onError with a fixed message.
	 */
	public static interface EventHandler {
		void onStatusChanged(Status status);
		boolean onRecievedNewSettings(JSONObject newSettings);
		boolean onRecievedQuestion(CenLCSMessage message);
		boolean onRecievedDownload(File downloadFile);
		void onError(String message);
		void onFailure(CenLCSMessage message);
	}
	
	public enum Status {
		ON_STARTING_REQUEST,
		ON_RECIEVED_RESPONSE
	}
	private URL mLicenseServerUrl;
	private EventHandler mEventHandler;
	private Context context;
	/**
	 * Written on the background thread and read in onPostExecute to explain a null response to
	 * onError.
	 */
	private String errorMessage;
	/**
	 * Static, so the cache outlives each task and is shared across all of them.
	 */
	private static CenLCSResponse lastResponse = null;

	
	public CenLicenseCheckTask(Context context, URL licenseServerUrl, EventHandler transactionHandler) {
		this.mLicenseServerUrl = licenseServerUrl;
		this.mEventHandler = transactionHandler;
		// Keeps only the application context, which is later used to locate the files directory
		// for downloads.
		this.context = context.getApplicationContext();
	}
	
	public void setEventHandler(EventHandler eventHandler){
		this.mEventHandler = eventHandler;
	}
	
	public static void clearLastResponse(){
		lastResponse = null;
	}
	
	@Override
	protected void onPreExecute() {
		setStatusOnHandler(CenLicenseCheckTask.Status.ON_STARTING_REQUEST);
	}

	@Override
	protected CenLCSResponse doInBackground(CenLCSMessage... params) {
		CenLCSResponse response = null;
		
		// Exactly one message is required; otherwise the result is null and onPostExecute reports
		// onError. A cached response short-circuits the network call.
		if (params.length != 1)
			return response;
		
		else if (lastResponse != null)
			return lastResponse;
			
		HttpURLConnection urlConnection = null;
		try{
			if (mLicenseServerUrl == null)
				throw new IOException("No license server address is set.");
			urlConnection = (HttpURLConnection) mLicenseServerUrl.openConnection();
			String message = params[0].getMessage();
			
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "close");
			// Declares the body length up front so the connection streams the POST instead of
			// buffering it.
			urlConnection.setFixedLengthStreamingMode(message.length());
			
			BufferedOutputStream output =
					new BufferedOutputStream(urlConnection.getOutputStream());
			output.write(message.getBytes("UTF-8"));
			output.close();
			
			int responseCode = urlConnection.getResponseCode();
			// Only a 200 is parsed and cached. 201 to 399 is recorded as unsupported. Anything
			// else counts as a server error, and its error body is traced line by line.
			if (responseCode == 200){
				response = handleServerResponse(urlConnection);
				lastResponse = response;
			}
			
			else if (responseCode > 200 && responseCode < 400) {
				errorMessage = String.format("Unsupported response: [%d]\n", responseCode);
			}
			else {
				errorMessage = String.format(Locale.US, "Server Error: [%d]\n", responseCode);
				traceErrorStream(urlConnection.getErrorStream());
			}
			
			// Logs the recorded error text at trace level 64 for every non-200 reply.
			if (responseCode != 200 && !errorMessage.isEmpty()){
				TEDebug.trace(64, errorMessage);
			}
		}
		catch(IOException e){
			TEDebug.logException(e);
			errorMessage = e.getMessage();
		}
		finally{
			// Disconnects in all outcomes, including an IOException from opening, writing or
			// reading.
			if (urlConnection != null){
				urlConnection.disconnect();
			}
		}

		return response;
	}
	
	@Override
	protected void onPostExecute(CenLCSResponse response) {
		// A cancelled task reports nothing, not even the status change.
		if (isCancelled())
			return;

		setStatusOnHandler(Status.ON_RECIEVED_RESPONSE);
		if (mEventHandler == null)
			return;
		
		if (response == null){
			mEventHandler.onError(errorMessage);
		}
		else if (response.getResponseType() == CenLCSResponse.ResponseType.MESSAGE){
			CenLCSMessage message = response.getAsMessage();
			
			// A message without a type reads as "" here, so it is not treated as a failure.
			if (message.getString(CenLCSMessage.RESPONSE_TYPE).equals("responseTypeFail")){
				mEventHandler.onFailure(message);
			}
			else{
				if (message.has(CenLCSMessage.RESPONSE_NEW_SETTIGNS)){
					JSONObject newSettings = message.getObject(CenLCSMessage.RESPONSE_NEW_SETTIGNS);
					// New settings are applied before any question; if the handler rejects them,
					// the error is reported and the question is not dispatched.
					if (!mEventHandler.onRecievedNewSettings(newSettings)){
						mEventHandler.onError("Error importing new settings from license server.");
						return;
					}
				}
				
				if (message.getString(CenLCSMessage.RESPONSE_TYPE).equals("responseQuestion")){
					if (!mEventHandler.onRecievedQuestion(message))
						mEventHandler.onError("Error handling response from server.");
				}
			}
		}
		else if (response.getResponseType() == CenLCSResponse.ResponseType.DOWNLOAD){
			if (!mEventHandler.onRecievedDownload(response.getAsFile())){
				mEventHandler.onError("Error completing registration with license server.");
			}
		}
	}

	protected CenLCSResponse handleServerResponse(HttpURLConnection urlConnection) throws IOException{
		BufferedInputStream input = null;
		try{
			input = new BufferedInputStream(urlConnection.getInputStream());
			
			// The content type must match exactly. For example, "application/json; charset=utf-8"
			// matches neither branch, so the result is null with "Unsupported content type."
			// recorded.
			if (urlConnection.getContentType().equals("application/json")){
				CenLCSMessage responseMessage = readStreamAsJsonMessage(input);
				return new CenLCSResponse(responseMessage);
			}
			
			else if (urlConnection.getContentType().equals("application/ttconfig")){
				// The file name comes from the Content-disposition header and the length from
				// Content-Length, which may be -1 when the server omits it.
				String filename = getDownloadFileName(urlConnection);
				int contentLength = urlConnection.getContentLength();
				File download = readStreamAsFileDownload(contentLength, filename, input);
				return new CenLCSResponse(download);
			}
			else{
				errorMessage = "Unsupported content type.";
			}
		}
		finally{
			if (input != null)
				input.close();
		}
		
		return null;
	}
	
	protected String getDownloadFileName(HttpURLConnection urlConnection){
		String filename = null;
		String contentDisposition = urlConnection.getHeaderField("Content-disposition");
		if (contentDisposition != null){
			// With matches() the whole header must fit. For example, attachment;
			// filename="site.ttconfig" gives site.ttconfig, but any text after the closing quote
			// gives no match and a null name.
			Pattern p = Pattern.compile(".*filename=\"(.*)\"");
			Matcher m = p.matcher(contentDisposition);
			if (m.matches()){
				filename = m.group(1);
			}
		}
		return filename;
	}
	
	protected void traceErrorStream(InputStream stream) throws IOException{
		if (stream == null)
			return;
		// Decodes the error body with the platform default charset; a null stream is ignored
		// above.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		while((line = reader.readLine()) != null){
			TEDebug.trace(8192, line);
		}
	}
	
	protected File readStreamAsFileDownload(int length, 
			String filename, InputStream stream) throws IOException {
		File downloadedFile = null;
		// A zero length returns null without touching the disk. An unknown length of -1 still
		// proceeds. The file goes under filesDir/downloads, and an existing file of the same name
		// is overwritten.
		if (length != 0 && stream != null){
			File internal = context.getFilesDir();
			File extDir = new File(internal, "downloads");
			if (!extDir.exists())
			{
				extDir.mkdir();
			}
			
			downloadedFile = new File(extDir, filename);
			if (!downloadedFile.exists()){
				downloadedFile.createNewFile();
			}
			
			FileOutputStream outputStream = null; 
			try{
				outputStream = new FileOutputStream(downloadedFile);
				byte[] buffer = new byte[1024];
				int bytesRead;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while((bytesRead = stream.read(buffer)) > 0){
					outputStream.write(buffer, 0, bytesRead);
				}
			}
			finally{
				outputStream.close();
			}			
		}
		
		return downloadedFile;
	}
	
	protected CenLCSMessage readStreamAsJsonMessage(BufferedInputStream stream) throws IOException {
		CenLCSMessage message = null;
		try{
			StringBuilder messageBuilder = new StringBuilder();
			byte[] buffer = new byte[1024];

			int byteRead;
			// Each chunk is decoded on its own with the platform default charset and appended; the
			// full text is parsed once at the end.
			while((byteRead = stream.read(buffer)) > 0){
				String result = new String(buffer, 0, byteRead);
				messageBuilder.append(result);
			}
			// If parsing fails, the exception is logged and null is returned instead of being
			// thrown.
			message = new CenLCSMessage(messageBuilder.toString());
		}
		catch(CenCustomException e){
			TEDebug.logException(e);
		}
		
		return message;
	}

	protected void setStatusOnHandler(Status status){
		if (mEventHandler != null)
			mEventHandler.onStatusChanged(status);
	}
}
