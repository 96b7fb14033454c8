/*
 * Shows alert dialogs for a given context. One kind has a single close button; the other is an
 * exit confirmation whose yes button reports RESULT_OK on the activity and signals native code
 * through Mazoku.delete. Each request starts a worker thread that does nothing but post the
 * dialog-building work through _handler, so the dialog is always built on the handler's thread.
 */
package jp.ne.obbelor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import jp.ne.obbelor.googleplay_mazoku.Mazoku;

/**
 * AlertDialogクラス
 */
public class AlertDialogHelper
{
	private Context 		_context;
	/**
	 * The Handler is created with the helper, so it is bound to the looper of the thread that
	 * constructs it. The helper must be built on the UI thread, as Mazoku.onCreate does, for
	 * dialogs to appear there.
	 */
	private Handler 		_handler = new Handler();
	private String 			_title;
	private String 			_msg;

	public AlertDialogHelper(Context context)
    {
    	_context = context;
    }

	public void makeAlertDialog(final String title, final String msg)
    {
		_title = title;
		_msg = msg;
        // The posted runnable uses the final parameters, not the fields, so a later call cannot
        // change the text of a dialog already queued.
        new Thread(new Runnable()
        {
            public void run()
            {
                _handler.post(new Runnable()
                {
                    public void run()
                    {
                    	new AlertDialog.Builder(_context)
		                .setTitle(title)
                        .setMessage(msg)
		                 .setPositiveButton("閉じる", new DialogInterface.OnClickListener() 
		                    {
		                    	public void onClick(DialogInterface dialog, int which)
		                    	{
		                    	}
		                	})
		                .show();
                    }
                });
            }
        }).start();	
	}

	public void makeEndAlertDialog()
    {
		_title = "終了確認";
		_msg = "アプリを終了しますか？";
		// The fixed title and message are copied into finals so the posted runnable can use them.
		final String title = _title, msg = _msg;
		
        new Thread(new Runnable()
        {
            public void run()
            {
                _handler.post(new Runnable()
                {
                	public void run()
                    {
		                new AlertDialog.Builder(_context)
		                .setTitle(title)
                        .setMessage(msg)
		                 .setPositiveButton("閉じる", new DialogInterface.OnClickListener() 
		                    {
		                    	public void onClick(DialogInterface dialog, int which)
		                    	{
		                    		//閉じるだけのダイアログなので何もしない
		                    	}
		                 	})
		                 .setPositiveButton("はい", new DialogInterface.OnClickListener() 
		                 {
		                     // The context must be an Activity because it is cast for setResult.
		                     // The result is set before Mazoku.delete hands control to native
		                     // code.
		                     public void onClick(DialogInterface dialog, int whichButton)
		                     {
                        		// Activityが終了されたと通知
                    		  	((Activity) _context).setResult(Activity.RESULT_OK);
	                    	
	                    		Mazoku.delete();
		                     }
		                    })
		                 .setNegativeButton("いいえ", new DialogInterface.OnClickListener() 
		                    {
		                    	public void onClick(DialogInterface dialog, int whichButton)
			                    {
		                    		//閉じるだけなので何もしない
			                	}
		                	})
		                .show();
                    }
                });
            }
        }).start();		
	}
}
