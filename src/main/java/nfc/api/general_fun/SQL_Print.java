/*
 * Runs a query on a named table through Infos.singleton().W_db_Open and writes every returned row
 * to the log as one text line. GeneralSQL chooses the query from which of the two id strings are
 * empty, hands the cursor to EventPrint and then closes it.
 */
package nfc.api.general_fun;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

public class SQL_Print {
		private  Context mContext;
		private static SQL_Print mInstance = null;
		/**
		 * Keeps the first context it is given; later calls return the same instance and ignore
		 * ctx.
		 */
		public static SQL_Print singleton(Context ctx) {   
	        if (mInstance == null) {   
	            mInstance = new SQL_Print(ctx);   
	  
	        }   
	        return mInstance;   
	    }   
		public SQL_Print(Context mContext)
		{
			super();
			this.mContext = mContext;
		}

		/**
		 * DID_Str "free" lists three columns of every row. Otherwise each non-empty id becomes a
		 * bound ? parameter, and sql is run as given only when both ids are empty. Both strings
		 * must be non-null, except FID_Str when DID_Str is "free".
		 */
		public void  GeneralSQL(String db, String DID_Str, String FID_Str, String sql)
		{
			Cursor query_cursor =null;		
			 	if (DID_Str.equals("free"))
			{
			String sql2 = " select DID_Str, FID_Str, DeviceNM" + " from " + db;
			 query_cursor= Infos.singleton().W_db_Open("Run",sql2, null,this.mContext, true, null, "");
			}else if (!DID_Str.equals("")  && !FID_Str.equals(""))
			{
			String sql2 = " select * from " + db + " where DID_Str= ? and FID_Str= ?";
			 query_cursor= Infos.singleton().W_db_Open("Run",sql2, new String[] {DID_Str,FID_Str}, this.mContext, true, null, "");
			}
			else if (!DID_Str.equals("")  && FID_Str.equals(""))
			{
			String sql2 = " select * from " + db + " where DID_Str= ? ";
			 query_cursor= Infos.singleton().W_db_Open("Run",sql2, new String[] {DID_Str}, this.mContext, true, null, "");
			}
			else if (DID_Str.equals("")  && !FID_Str.equals(""))
			{
			String sql2 = " select * from " + db + " where FID_Str= ? ";
			 query_cursor= Infos.singleton().W_db_Open("Run",sql2, new String[] {FID_Str}, this.mContext, true, null, "");
			}
			else if (DID_Str.equals("")  && FID_Str.equals(""))
			{
			 query_cursor= Infos.singleton().W_db_Open("Run",sql, null, this.mContext, true, null, "");
			}
			
			EventPrint(query_cursor,db);
			query_cursor.close();
		}
	
		@SuppressLint("NewApi")
		public void EventPrint(Cursor cursor,String db)
		{
			try{
			String log= "";	
			ContentValues values = new ContentValues();
			
			// An empty result logs nothing.
			if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// The header is the key=value text of values, so a table t with 3 rows logs "t: total
			// qty=3".
			values.put(db + ": total qty", cursor.getCount());
			
			log+= values + "\n"; 
			values.clear();
			
			String field_Str;
			// Each cell is put alone into values, its key=value text is appended, then values is
			// cleared. A row with name A and age 3 logs as "name=A | age=3 | ".
			for (int i = 0; i < cursor.getCount(); i++) {
			for (int j = 0; j < cursor.getColumnCount(); j++) {
				
			String column_Str = cursor.getColumnName(j);
			switch (cursor.getType(j)) {
			case Cursor.FIELD_TYPE_STRING:
			field_Str = cursor.getString(j);
			values.put(column_Str, field_Str);
			log+= values ;
			break;
			case Cursor.FIELD_TYPE_FLOAT:
			values.put(column_Str, cursor.getFloat(j));
			log+= values ;
			break;
			 
			case Cursor.FIELD_TYPE_INTEGER:
			values.put(column_Str, cursor.getInt(j));
			log+= values ;
			break;
			case Cursor.FIELD_TYPE_BLOB:
			// Blob cells are logged as hex with ", " after each byte, then fall into the null
			// case, which adds nothing.
			log+=String_Byte.bytArrayToHex_Split(cursor.getBlob(j));
			
			 
			case Cursor.FIELD_TYPE_NULL:
			log+="";
			break;
			}
			 log+=" | ";
			values.clear();
			}
			log+="\n";
			cursor.moveToNext();
			}
			LogShow.Log_Show("SQL: ",log);
			}
			}catch(Exception e)
			{
			// Any exception while formatting is logged under "EventPrint", and the partly built
			// log is not shown.
			new LogException(e, "EventPrint");
			}
		}
}
