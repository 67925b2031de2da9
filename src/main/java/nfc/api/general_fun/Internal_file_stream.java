/*
 * Keeps app-private files named by a track number. Text piles up in a static buffer that all
 * instances share. When a write is flagged, the whole buffer goes through
 * NDKactivity.CallAesEncrypt with a key built from MyApp.simNum, and the result is appended to the
 * file as one hex line. Internal_read and readFileData read a file back as one string, and
 * InternalOutput_File hands that string to file_stream.writeText_continue. Each constructor call
 * empties the shared buffer, so making any instance restarts the collection for every caller.
 */
package nfc.api.general_fun;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melrato.ble.quaretor.MyApp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import nfc.ndk.fun.NDKactivity;

public class Internal_file_stream {
	/**
	 * Grows with each Internal_write call that has non-null arguments, and is emptied only by the
	 * constructor.
	 */
	private static String xml_all ="";
	public Internal_file_stream()
	{
		super();
		xml_all = "";
		// simNum is filled only by a construction that finds it empty; later instances reuse the
		// same value.
		if(MyApp.simNum.equals(""))
		MyApp.simNum=MyApp.AssignSIMNO();
	}
	
	
	
	/**
	 * Appends input_ to the buffer and returns unless write_flag is true. A flagged call encrypts
	 * the whole buffer, so text already written by an earlier flagged call is encrypted and
	 * written again. Arrays.copyOf pads the key with zero bytes, or cuts it, to exactly 16 bytes.
	 * A null input_ or track_No does nothing.
	 */
	public void Internal_write(String input_ , String track_No,Context mContext , boolean write_flag) 
	{
		
		if(input_!= null && track_No!=null)
		{
			xml_all+= input_;
		
			
            if (!write_flag)
				return;

		// the whole accumulated text is encrypted with the SIM-derived key and appended as hex
		byte[] enc = NDKactivity.CallAesEncrypt(xml_all.getBytes(),Arrays.copyOf(MyApp.simNum.getBytes(), 16));
		// The hex has no line breaks, so each flagged write adds exactly one line.
		input_= String_Byte.bytArrayToHex(enc)+'\n';
	
		
		Context ctx =mContext;
		ctx.getDir(track_No, Context.MODE_APPEND);
		FileOutputStream outputStream = null;
		
		
		try {
			// MODE_APPEND adds to an existing file instead of replacing it.
			outputStream = ctx.openFileOutput(track_No, Context.MODE_APPEND);
		} catch (FileNotFoundException e) {
			
			new LogException(e);
		}
		try {
        outputStream.write(input_.getBytes());
		} catch (IOException e) {
			
			new LogException(e);
		}
		    try {
				outputStream.close();
			} catch (IOException e1) {
				
				new LogException(e1);
			}
		         
		
			    }		
		}
	
	
	/**
	 * Downloads the image at URL input_, decodes it and saves it as PNG in the private file
	 * track_No, replacing earlier content. Any failure, including a body that does not decode to a
	 * bitmap, is logged and swallowed.
	 */
	public void Internal_write_url(String input_ , String track_No,Context mContext) 
	{
		if(input_!= null && track_No!=null)
		{
			
		
		
				Context ctx =mContext;
				ctx.getDir(track_No, Context.MODE_APPEND);   
				
				
					
				
				try {
					LogShow.Log_Show("Auth Check", " Before new URL(url)");
					URL aryURI=new URL	(input_);
					Bitmap bitMap = BitmapFactory.decodeStream(aryURI.openConnection().getInputStream()); 
				
					LogShow.Log_Show("Auth Check", " After Bitmap");
				
				FileOutputStream file_out=ctx.openFileOutput(track_No, Context.MODE_PRIVATE);
				LogShow.Log_Show("Auth Check", " After out");
				// PNG is lossless, so the quality value 90 is ignored.
				bitMap.compress(Bitmap.CompressFormat.PNG, 90, file_out);   
				LogShow.Log_Show("Auth Check", " After compress");
					
				} catch (Exception e)
				{
					LogShow.Log_Show("Auth Check", "xml: iCon error");
					new LogException(e);
				
				}
				
				
		}
			

	}
	
	/**
	 * Re-encodes the stored image oldPath as PNG into newPath, mode 0 replacing the file. It
	 * returns true whenever no exception is thrown, and IO failures reach the caller.
	 */
	public boolean Internal_copyFile(String oldPath, String newPath, Context context) throws IOException {      

		
		Bitmap map = BitmapFactory.decodeStream(context.openFileInput(oldPath));	
		FileOutputStream fos = context.openFileOutput(newPath, 0);
		map.compress(Bitmap.CompressFormat.PNG, 90, fos);
		   return true;   
		}  
		
	/**
	 * Returns null if the file can't be opened or read, and an empty string for an empty file.
	 * Otherwise it joins all lines with the breaks removed, so the hex lines written by
	 * Internal_write run together.
	 */
	public String Internal_read(String track_No, Context mContext) 
	{
		   
		    String temp ="";
		    
				try {
					BufferedReader inputReader = readFileData(track_No, mContext);
					if (inputReader == null)
						return null;
					String line ="";
								
					while ((line = inputReader.readLine()) != null) {
						
		                    temp+= line;
					       }
						return temp;

					
			}catch (FileNotFoundException e) {
					
					new LogException(e);
					return null;	
				}
				catch (IOException e) {
					
					new LogException(e);
					return null;	
				}
		}
	
    
	/**
	 * Any open failure is logged and yields null, so callers must check before reading.
	 */
	public static BufferedReader readFileData(String filename, Context mContext) {
		    BufferedReader inputReader = null;
		    try {
		      FileInputStream inputStream = mContext.openFileInput(filename);
		      InputStreamReader inputreader = new InputStreamReader(inputStream);
			  inputReader = new BufferedReader(inputreader);

	    } catch(Exception e) {
	        new LogException(e);
	    }

	    return inputReader;
	}

	public static void InternalOutput_File( String track_No,Context mContext)
	{
	// Building a new instance here also clears the shared buffer. If the read fails, null is
	// passed on.
	String input = new Internal_file_stream().Internal_read(track_No, mContext);
		
	file_stream.writeText_continue("Info1/xml/",track_No, input,true);

	   
	
	}
	
	}
