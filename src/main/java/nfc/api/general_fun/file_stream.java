/*
 * Static helpers that read and write files under the external storage root. They append text to
 * one named file or to every file or matching file in a folder, rename, delete and check for
 * files, and read a version string from a binary file header. Each path joins the external storage
 * directory with a caller-given relative path, and most writers call mkdirs first so the folder
 * exists before a file is opened. The version readers take bytes 16 to 30 of the file as text, and
 * CheckVersion and CompareVersion parse major.minor.patch integers and compare them field by
 * field. The class holds no state, and only writeText_log is synchronized.
 */
package nfc.api.general_fun;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class file_stream{
    //不寫入檔案，僅啟動一個空的執行緒
    public static boolean writeText_continue(final String FilePath , final String FileNM , final String data ,final boolean isContinue)
    {
        Thread Thread_transfer = new Thread()
        {
            @Override
            public void run() {
            }
        };
        Thread_transfer.start();
        return true;
    }

    //給定檔案名與路徑 寫入檔案
    public static boolean writeText_continue(String FilePath , String FileNM , String data )
    {
        try
        {
            // Appends data to FilePath/FileNM and creates the folder on the way. The result is
            // true even when the write fails, because the IOException is only logged.
            File SDCardRoot = Environment.getExternalStorageDirectory();
            // FilePath is joined with a slash, so "Info" gives root/Info. mkdirs does nothing when
            // the folder exists and creates nested parts such as "a/b" when it does not.
            File dizin = new File(SDCardRoot.getAbsolutePath() + "/" +FilePath); // 建立目錄
            dizin.mkdirs();
            File file = new File(dizin, FileNM);//檔名
            FileOutputStream FOS = new FileOutputStream(file,true);//true為續寫，false為複寫
            // With no charset given, OutputStreamWriter encodes data in the platform default
            // encoding.
            OutputStreamWriter outwriter = new OutputStreamWriter(FOS);
            outwriter.write(data);
            outwriter.flush();
            outwriter.close();
        }
        catch (IOException e)
        {
            new LogException(e,"writeText_continue");
        }
        return true;
    }


    public static boolean writeText_continue_AppLog()
    {
        return true;
    }

    /**
     * Does the same append as the three-argument writeText_continue, but is synchronized on the
     * class, so two threads cannot run this method's writes at the same time. It catches any
     * Exception, not only IOException, and always returns true.
     */
    public static synchronized boolean writeText_log(String filename, String FileNM, String data, boolean isContinue)
    {
        try
        {
            File SDCardRoot = Environment.getExternalStorageDirectory();
            File dizin = new File(SDCardRoot.getAbsolutePath() + "/" + filename); // 建立目錄
            dizin.mkdirs();
            File file = new File(dizin, FileNM);//檔名
            FileOutputStream FOS = new FileOutputStream(file,true);//true為續寫，false為複寫
            OutputStreamWriter outwriter = new OutputStreamWriter(FOS);
            outwriter.write(data);
            outwriter.flush();
            outwriter.close();
        }
        catch(Exception e)
        {
            new LogException(e,"writeText_log");
            //write log
            writeText_continue("Info", "log.txt"  , "file write: ," + e.toString() +
                    "\n", true);

        }
        return true;
    }


 
    /**
     * Appends data to each regular file directly inside the folder, and does not enter subfolders.
     * IO errors propagate to the caller, so a failure on one file ends the loop and later files
     * stay unwritten.
     */
    public static void handle_all_file(String dir_name,String data) throws IOException
    {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()  +  "/" + dir_name;
		File dir = new File(path);
		dir.mkdirs();
        FileOutputStream fos=null;
		File[] files = dir.listFiles();
		for (File sFile : files)
		{  
            if (sFile.isFile())
            {
			     fos = new FileOutputStream(sFile,true);
                 OutputStreamWriter outwriter = new OutputStreamWriter(fos);//true為續寫，false為複寫
                 outwriter.write(data);
                 outwriter.flush();

                 outwriter.close();
            }
		}
	}

    /**
     * Renames whichever entry listFiles returns last. File.listFiles guarantees no order, so
     * "last" is the file system's order, not the newest or the alphabetically last. For an empty
     * folder, files.length-1 is -1 and the index throws ArrayIndexOutOfBoundsException.
     */
    public static void Rename_LastOne(String dir_name,String fileNM) throws IOException
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()  +  "/" + dir_name;
        File dir = new File(path);
        dir.mkdirs();
        File[] files = dir.listFiles();
        File newfile = new File(dir, fileNM);
        File oldfile = files[files.length-1];
        oldfile.renameTo(newfile);
    }

    /**
     * Appends data to each entry whose name contains File_name anywhere, so "log" matches both
     * "log.txt" and "app_log_old". An empty File_name matches every entry. A matching folder
     * cannot be opened for writing, and its FileNotFoundException propagates and ends the loop.
     */
    public static void handle_specific_file(String dir_name,String File_name,String data) throws IOException
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()  +  "/" + dir_name;
        File dir = new File(path);
        dir.mkdirs();
        FileOutputStream fos=null;

        File[] files = dir.listFiles();
        for (File sFile : files)
        {
            if (sFile.getName().indexOf(File_name) != -1)
            {
                fos = new FileOutputStream(sFile,true);
                OutputStreamWriter outwriter = new OutputStreamWriter(fos);//true為續寫，false為複寫
                outwriter.write(data);
                outwriter.flush();

                outwriter.close();
            }
        }
    }

    /**
     * Renames OldFileNM to NewFileNM inside dir_name. If OldFileNM is absent, renameTo returns
     * false and nothing changes.
     */
    public static void ChangeFileNM(String dir_name, String OldFileNM, String NewFileNM)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir_name;
        File dir = new File(path);
        dir.mkdirs();
        File OldFile = new File(dir, OldFileNM);

        File NewFile = new File(dir, NewFileNM);
        OldFile.renameTo(NewFile);
    }

    /**
     * Compares NewVersion with the version held in bytes 16 to 30 of Feature/FileNM. Feature is
     * appended to the storage root with no slash, so it must start with one, such as "/fw". With
     * Force false the result is true when NewVersion is older than the file's version. With Force
     * true it is true only when NewVersion has a higher patch and equal major and minor. A missing
     * file returns Force, a parse failure returns false and a read IOException returns true.
     */
    public static boolean CheckVersion(String Feature, String FileNM, String NewVersion, boolean Force)//是否需要更新
    {
        File mSDCardRoot = Environment.getExternalStorageDirectory();
        File mCurrentDizin = new File(mSDCardRoot.getAbsolutePath()+Feature);
        File file = new File(mCurrentDizin, FileNM);

        byte BinFile_Buffer[] =new byte[32];
        byte version_bin[] =new byte[16];
        InputStream input = null;
        try
        {
            input = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            new LogException(e, "CheckVersion");
            if(Force)
                return true;
            else
                return false;
        }
        try
        {
            // read fills at most 31 bytes, and any byte it leaves, including index 31, stays zero.
            // trim then drops those trailing zero chars, because it removes every char up to
            // U+0020.
            input.read(BinFile_Buffer, 0, 31);
            for (int x = 0; x < 16; x++)
            {
                version_bin[x] = BinFile_Buffer[x + 16];
            }

            ArrayList<Integer> file_version = new ArrayList<Integer>();
            ArrayList<Integer> new_version = new ArrayList<Integer>();
            int             last_token_pos = 0;

            // new String decodes the 16 bytes with the platform default charset.
            String version_str = new String(version_bin);
            version_str=version_str.trim();
            int token_pos  = version_str.indexOf(".");

            // The file version needs two dots. For "1.2.3" the first substring gives 1, the second
            // gives 2 and the rest gives 3. With fewer dots, indexOf returns -1 and substring
            // throws, which lands in the catch below and returns false.
            try {
                file_version.add(0, Integer.valueOf(version_str.substring(0, token_pos)).intValue());
                last_token_pos = token_pos + 1;
                token_pos = version_str.indexOf(".", last_token_pos);
                file_version.add(1, Integer.valueOf(version_str.substring(last_token_pos, token_pos)).intValue());
                last_token_pos = token_pos + 1;
                file_version.add(2, Integer.valueOf(version_str.substring(last_token_pos, version_str.length())).intValue());

                token_pos  = NewVersion.indexOf(".");
                new_version.add(0, Integer.valueOf(NewVersion.substring(0, token_pos)).intValue());
                last_token_pos = token_pos + 1;
                token_pos = NewVersion.indexOf(".", last_token_pos);
                new_version.add(1, Integer.valueOf(NewVersion.substring(last_token_pos, token_pos)).intValue());
                last_token_pos = token_pos + 1;
                // The patch part takes at most two chars after the second dot. "1.2.3" gives 3
                // and "1.2.345" gives 34.
                new_version.add(2, Integer.valueOf(NewVersion.substring(last_token_pos, Math.min(last_token_pos+2, NewVersion.length())).trim()).intValue());
            }catch(Exception e)
            {
                new LogException(e,"CheckVersion");
                return false;
            }



            // Field-by-field check for NewVersion below the file's version. With file 1.2.3,
            // NewVersion 1.1.9 gives true (minor 1 < 2), 0.9.0 gives true, and 1.2.3 or 2.0.0 give
            // false.
            if(Force == false)
            {
                if (new_version.get(0) < file_version.get(0)) {
                    return true;
                } else {
                    if (new_version.get(0).equals(file_version.get(0))) {
                        if (new_version.get(1) < file_version.get(1))
                            return true;
                        else if (new_version.get(1).equals(file_version.get(1))) {
                            if (new_version.get(2) < file_version.get(2))
                                return true;
                            else if (new_version.get(2).equals(file_version.get(2)))
                                return false;
                            else
                                return false;
                        } else
                            return false;
                    } else
                        return false;
                }
            }
            // Here true comes only from equal major and minor with a higher patch. File 1.2.3 with
            // NewVersion 1.2.4 gives true, because patch 4 > 3. NewVersion 1.3.0 or 2.0.0 reaches
            // the else branches and gives false.
            if(Force)
            {
                if (new_version.get(0) < file_version.get(0)) {
                    return false;
                } else {
                    if (new_version.get(0).equals(file_version.get(0))) {
                        if (new_version.get(1) < file_version.get(1))
                            return false;
                        else if (new_version.get(1).equals(file_version.get(1))) {
                            if(new_version.get(2) < file_version.get(2))
                                return false;
                            else if(new_version.get(2).equals(file_version.get(2)))
                                return false;
                            else
                                return true;
                        } else
                            return false;
                    } else
                        return false;
                }
            }

        }
        catch (IOException e)
        {
            new LogException(e,"CheckVersion");
            return true;
        }
        return false;
    }

    /**
     * Returns the trimmed version text from bytes 16 to 30 of Feature/FileNM, where Feature needs
     * its own leading slash. It returns "" when the text has fewer than three dot-separated parts
     * or a non-numeric first or second part. The third part is not checked, so "1.2.x" is returned
     * as it is. A blank field trims to "" and is returned directly.
     */
    public static String getVersion_File(String Feature, String FileNM)
    {
        File mSDCardRoot = Environment.getExternalStorageDirectory();
        File mCurrentDizin = new File(mSDCardRoot.getAbsolutePath()+Feature);
        File file = new File(mCurrentDizin, FileNM);

        byte BinFile_Buffer[] =new byte[32];
        byte version_bin[] =new byte[16];
        InputStream input = null;
        try
        {
            // A missing file is only logged here. input stays null, the read below throws
            // NullPointerException, and the outer catch returns "".
            input = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            new LogException(e, "getVersion_File");
        }
        try
        {
            input.read(BinFile_Buffer, 0, 31);
            for (int x = 0; x < 16; x++)
            {
                version_bin[x] = BinFile_Buffer[x + 16];
            }

            String version_str = new String(version_bin);
            version_str=version_str.trim();
            //Check if version format is correct
            if((version_str!=null) && (!version_str.equals("")))
            {
                // Dots become commas before the split, so "10.2.7" yields {"10","2","7"}. A fourth
                // part still passes the length check.
                String list_version[]=version_str.replace(".",",").split(",");
                if(list_version.length<3)
                {
                    return "";
                }
                if(Number_Check.isNumeric(list_version[0])==false)
                {
                    return "";
                }
                if(Number_Check.isNumeric(list_version[1])==false)
                {
                    return "";
                }
            }
            return version_str;

        }
        catch(Exception e)
        {
            new LogException(e,"getVersion_File");
            return "";
        }
    }

    /**
     * Returns true only when Old_Ver is strictly greater than New_Ver, comparing major, then
     * minor, then patch; equal versions return false. If either string cannot be parsed, isForce
     * is returned. For example, Old_Ver 2.0.1 and New_Ver 1.9.9 give true, because major 1 < 2.
     */
    public static boolean CompareVersion(String Old_Ver, String New_Ver ,boolean isForce)//是否需要更新
    {
        ArrayList<Integer> file_version = new ArrayList<Integer>();
        ArrayList<Integer> new_version = new ArrayList<Integer>();
        int             last_token_pos = 0;

        int         token_pos  = 0;

        try {
            token_pos  = Old_Ver.indexOf(".");
            file_version.add(0, Integer.valueOf(Old_Ver.substring(0, token_pos)).intValue());
            last_token_pos = token_pos + 1;
            token_pos = Old_Ver.indexOf(".", last_token_pos);
            file_version.add(1, Integer.valueOf(Old_Ver.substring(last_token_pos, token_pos)).intValue());
            last_token_pos = token_pos + 1;
            token_pos = Old_Ver.indexOf(" ", last_token_pos);
            // The patch ends at the first space after the second dot, so "1.2.3 beta" reads as
            // 1.2.3. indexOf returns -1 or a position past the second dot, so >0 only tests
            // whether a space was found.
            if(token_pos>0)
                file_version.add(2, Integer.valueOf(Old_Ver.substring(last_token_pos, token_pos).trim()).intValue());
            else
                file_version.add(2, Integer.valueOf(Old_Ver.substring(last_token_pos, Old_Ver.length()).trim()).intValue());

            token_pos  = New_Ver.indexOf(".");
            new_version.add(0, Integer.valueOf(New_Ver.substring(0, token_pos)).intValue());
            last_token_pos = token_pos + 1;
            token_pos = New_Ver.indexOf(".", last_token_pos);
            new_version.add(1, Integer.valueOf(New_Ver.substring(last_token_pos, token_pos)).intValue());
            last_token_pos = token_pos + 1;
            token_pos = New_Ver.indexOf(" ", last_token_pos);
            if(token_pos>0)
                new_version.add(2, Integer.valueOf(New_Ver.substring(last_token_pos, token_pos).trim()).intValue());
            else
                new_version.add(2, Integer.valueOf(New_Ver.substring(last_token_pos, New_Ver.length()).trim()).intValue());


        }
        catch(Exception e)
        {
            new LogException(e,"CompareVersion");
            if(isForce)
                return true;
            else
                return false;
        }

        //Check Old_Ver is Larger
        if (new_version.get(0) < file_version.get(0)) {
            return true;
        } else {
            if (new_version.get(0).equals(file_version.get(0))) {
                if (new_version.get(1) < file_version.get(1))
                    return true;
                else if (new_version.get(1).equals(file_version.get(1))) {
                    if (new_version.get(2) < file_version.get(2))
                        return true;
                    else if (new_version.get(2).equals(file_version.get(2)))
                        return false;
                    else
                        return false;
                } else
                    return false;
            } else
                return false;
        }

    }



    /**
     * fileName is relative to the storage root. The result is false when nothing was deleted, such
     * as when the file is absent or is a folder that still holds entries.
     */
    public static boolean DeleteFile(String fileName) throws IOException
    {
        File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+fileName);
        return file.delete();
    }
    //刪除目錄內的檔案
    public static void DeleteFolder(String Folder_Path) throws IOException
    {
        // Deletes only the direct children of the folder, and the folder itself stays. A child
        // folder that still holds files is left, because File.delete removes only empty folders. A
        // path that is not a folder does nothing.
        String path = Environment.getExternalStorageDirectory() + "/" + Folder_Path;
        File dirFile = new File(path);
        if (dirFile.isDirectory())
        {
            String[] children = dirFile.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dirFile, children[i]).delete();
            }
        }
    }
    
    /**
     * Gives true for folders as well as files, since exists does not check what kind of entry the
     * path is.
     */
    public static boolean FileExist(String filePath)
    {
        File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+filePath);
        if(file.exists()){
            return true;
        }
        return false;
    }
 
    /**
     * Reads the header the same way as getVersion_File but does no format check. It returns the
     * trimmed text from bytes 16 to 30, or "" when the file is missing or the read fails.
     */
    public static String getFileFW_Version(String Feature, String FileNM)
    {
        File mSDCardRoot = Environment.getExternalStorageDirectory();
        File mCurrentDizin = new File(mSDCardRoot.getAbsolutePath()+Feature);
        File file = new File(mCurrentDizin, FileNM);

        byte BinFile_Buffer[] =new byte[32];
        byte version_bin[] =new byte[16];
        InputStream input = null;
        try
        {
            input = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            new LogException(e, "getFileFW_Version");
            return "";
        }
        try
        {
            input.read(BinFile_Buffer, 0, 31);
            for (int x = 0; x < 16; x++)
            {
                version_bin[x] = BinFile_Buffer[x + 16];
            }
            String version_str = new String(version_bin);
            version_str=version_str.trim();
            return version_str;
        }
        catch(Exception e)
        {
            new LogException(e,"getFileFW_Version");
            return "";
        }
    }

   

}
