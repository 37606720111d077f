/*
 * Builds a dialog from a parsed form page, inflating one row per text, password or select field
 * and tagging every child view of a row with its FormField so typed values can be written back.
 * Submit copies view values into the fields with collectValues, sends the page's tag-to-value map
 * to the button's URL, or the page's, through a ServiceRequest, and handles the reply on the main
 * looper. A reply holding another form replaces this dialog through FormDialogHolder; a message
 * reply shows a toast and closes it; any other reply just closes it, and both closing paths run
 * the completion runnable. FormDialogHolder keeps one shared static dialog, so showing a new form
 * dismisses the one before.
 */
package com.zalvavex.android.chcontrol.torlenia;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavex.android.chcontrol.R;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.Button;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.CancelButton;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.FormField;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.FormPage;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.LinkType;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.MessagePage;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.PasswordField;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.SelectField;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.SubmitButton;
import com.zalvavex.android.chcontrol.torlenia.TorleniaJsonParser.TextField;

import torlenia.TorleniaError;

import dialog2.ControlDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.json.JSONObject;

public class TorleniaFormDialog extends ControlDialog
{
	public static final String TAG = LogoutRequest.class.getName();

	public TorleniaFormDialog(final Context context, FormPage page, final Service service, final ControlPoint controlPoint, final Runnable runnable)
	{
		super(context);
		
		setTitle(page.getTitle2());
		
		ViewGroup linLay = getContentLayout();
		
		// Rows follow the order of page.getFields(); fields of any other type get no row.
		for (FormField field : page.getFields())
		{
			if (field instanceof TextField)
			{
				// Inflated without attaching, then added to the content layout once its children
				// are set up.
				LinearLayout groupView = (LinearLayout) getLayoutInflater().inflate(R.layout.controls_torlenia_input, linLay, false);
				
				for (int i = 0; i < groupView.getChildCount(); i++)
				{
					View child = groupView.getChildAt(i);
					child.setTag(field);
					
					// EditText is a subclass of TextView, so it must be tested first or the input
					// would receive the label text.
					if (child instanceof EditText)
					{
						EditText edit = (EditText)child;
						
						// Plain text with suggestions turned off.
						edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
					else if (child instanceof TextView)
					{
						((TextView)child).setText(field.getDisplayString());
					}
				}
				
				linLay.addView(groupView);
			}
			else if (field instanceof PasswordField)
			{
				LinearLayout groupView = (LinearLayout) getLayoutInflater().inflate(R.layout.controls_torlenia_input, linLay, false);
				
				for (int i = 0; i < groupView.getChildCount(); i++)
				{
					View child = groupView.getChildAt(i);
					child.setTag(field);
					
					if (child instanceof EditText)
					{
						EditText edit = (EditText)child;
						// Password variation masks the typed characters.
						edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					else if (child instanceof TextView)
					{
						((TextView)child).setText(field.getDisplayString());
					}
				}
				
				linLay.addView(groupView);
			}
			else if (field instanceof SelectField)
			{
				LinearLayout groupView = (LinearLayout) getLayoutInflater().inflate(R.layout.controls_torlenia_select, linLay, false);
				
				for (int i = 0; i < groupView.getChildCount(); i++)
				{
					View child = groupView.getChildAt(i);
					child.setTag(field);
					
					if (child instanceof Spinner)
					{
						Spinner spinner = (Spinner)child;
						
						Map<String, String> options = field.getOptions();
						
						// Copied into a list so keys can be reordered; the rest keep the order
						// options.keySet() gives.
						List<String> keys = new LinkedList<String>(options.keySet());
						
						// Move recommended options to the top.
						String[] recommended = new String[] { "new" };
						
						for (String r : recommended)
						{
							// Example: keys [a, new, b] become [new, a, b]; if "new" is absent the
							// order is unchanged.
							int idx = keys.indexOf(r);
							
							if (idx >= 0)
								keys.add(0, keys.remove(idx));	
						}

						// One option per key: value holds the key sent on submit, and label holds
						// the map's text, which toString returns so the spinner shows it.
						SpinnerOption[] data = new SpinnerOption[keys.size()];
						
						for (int j = 0; j < data.length; j++)
						{
							data[j] = new SpinnerOption();
							data[j].value = keys.get(j);
							data[j].label = options.get(data[j].value);
						}
						
						ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(context, R.layout.simple_spinner_item_large_start, data);
						adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_large_start);
						
						spinner.setAdapter(adapter);
					}
					else if (child instanceof TextView)
					{
						((TextView)child).setText(field.getDisplayString());
					}
				}
				
				linLay.addView(groupView);
			}
		}
		
		for (Button button : page.getButtons())
		{
			if (button instanceof CancelButton)
			{
				// Cancel has no listener and is tagged with its Button.
				setButton(DialogInterface.BUTTON_NEGATIVE, button.getTitle(), null).setTag(button);
			}
			else if (button instanceof SubmitButton)
			{
				setButton(DialogInterface.BUTTON_POSITIVE, button.getTitle(), new DialogInterface.OnClickListener()
	        	{
		            @Override
					public void onClick(final DialogInterface dialog, int which)
					{
		            	// Must run before the map is built, because field values are read from the
		            	// FormField objects, not from the views.
		            	collectValues(getContentLayout());
		            	
                        // The positive button's tag is the SubmitButton set when the button was
                        // created.
                        View btn = ((ControlDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        
                    	// The submit button's tag is its Button, and its parent is the page whose
                    	// fields are sent.
                    	FormPage parentPage = (FormPage) ((Button)btn.getTag()).getParent();
                        String btnUrl = ((Button)btn.getTag()).getUrl();
                        
                        // The button's own URL wins over the page URL; if both are null nothing is
                        // sent.
                        final String url = btnUrl == null ? parentPage.getUrl2() : btnUrl;
                        
                        if (url != null)
                        {
	                		// Keyed by field tag, so two fields sharing a tag leave only the later
	                		// value.
	                		Map<String, String> fields = new HashMap<String, String>();
	                		
	                		for (int i = 0; i < parentPage.getFields().size(); i++)
	                		{
		                    	FormField field = parentPage.getFields().get(i);
		                    	
		                    	fields.put(field.getTag(), field.getValue());
		                    }
	                		
	                		// UI work triggered by the reply is posted to the main looper.
	                		controlPoint.execute(new ServiceRequest(service, url, fields)
	                		{
								@Override
								public void reportError(ActionInvocation actionInvoke, TorleniaError error, String defaultMessage)
								{
									// Failures are only logged; the dialog stays as it is and the
									// completion runnable is not run.
									Log.e(ServiceRequest.CLASS_NAME, "(create) Can't retrieve: " + defaultMessage);
								}

								@Override
								public Boolean onResponse(final ActionInvocation actionInvocation, JSONObject object, long duration)
								{
									try
									{
										// A FORM reply that parses to null does nothing, leaving
										// this dialog open.
										if (TorleniaJsonParser.getLinkType(object) == LinkType.FORM)
										{
											final FormPage page = TorleniaJsonParser.FormPage.parseForm(object);
											
											if (page != null)
											{
												final Handler handler = new Handler(Looper.getMainLooper());
												final Runnable task = new Runnable()
												{
									                @Override
									                public void run()
									                {
									                	// The service is taken from the invocation, and the
									                	// same control point and completion runnable are
									                	// passed on to the next form.
									                	Service service = actionInvocation.getAction().getService();
									                	
									            		// show2 dismisses the holder's current dialog before
									            		// showing the new form.
									            		FormDialogHolder.show2(context, page, service, controlPoint, runnable);   									
									                } 
												};
												handler.post(task);
											}
										}
										else if (TorleniaJsonParser.getLinkType(object) == LinkType.MESSAGE)
										{
											// Closes the dialog, shows the message's description
											// or title if it parsed, then runs the completion
											// runnable.
											final MessagePage messagePage = TorleniaJsonParser.MessagePage.parseMessage(object);
											
											final Handler handler = new Handler(Looper.getMainLooper());
											final Runnable task = new Runnable()
											{
								                @Override
								                public void run()
								                {
								                	dialog.dismiss();
								                	
								                	if (messagePage != null)
								                		Toast.makeText(context, messagePage.getDescriptionOrTitle(), Toast.LENGTH_LONG).show();
								                	
								                	if (runnable != null)
								                		runnable.run();								                	
								                } 
											};
											handler.post(task);
										}
										else
										{
											// Any other link type just closes the dialog and runs
											// the completion runnable.
											final Handler handler = new Handler(Looper.getMainLooper());
											final Runnable task = new Runnable()
											{
								                @Override
								                public void run()
								                {
								                	dialog.dismiss();
								                	
								                	if (runnable != null)
								                		runnable.run();
								                } 
											};
											handler.post(task);
										}
										
										return Boolean.TRUE;
									}
									catch (Exception ex)
									{
										// On a parse exception the error is logged, the dialog
										// stays open, the completion runnable is not run, and
										// FALSE is returned.
										Log.e(ServiceRequest.CLASS_NAME, "(create) Can't parse reply", ex);
									}
									
									return Boolean.FALSE;
								}
	                		});
                        }
		            }
				}).setTag(button);
			}
		}
	}
	
	/**
	 * Walks nested LinearLayouts recursively, since each field row is one; EditText gives its text
	 * and Spinner gives its selected option's value, while plain labels are ignored. Each input
	 * view's tag must be its FormField, as the constructor sets.
	 */
	public final void collectValues(ViewGroup viewGroup)
	{
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);
            if (child instanceof LinearLayout)
            {
            	collectValues((ViewGroup) child);
            }
            else if (child instanceof EditText)
            {
            	((FormField)child.getTag()).setValue(((EditText) child).getText().toString());
            }
            else if (child instanceof Spinner)
            {
            	((FormField)child.getTag()).setValue(((SpinnerOption)((Spinner) child).getSelectedItem()).value);
            }
        }
    }
	
	/**
	 * Spinner entry pairing the submitted key with the shown label.
	 */
	public class SpinnerOption
	{
		public String value;
		public String label;

		@Override
		public String toString()
		{
			return label;
		}
	}
	
	/**
	 * Holds the last shown form dialog statically so only one is open at a time; dismiss() closes
	 * it but leaves the reference in place.
	 */
	public static abstract class FormDialogHolder
	{
		public static TorleniaFormDialog current;
		
	   	public static void show2(Context context, FormPage page, Service service, ControlPoint controlPoint, final Runnable runnable)
	   	{
	   		dismiss();
	   		
	   		current = new TorleniaFormDialog(context, page, service, controlPoint, runnable);

	   		current.show();
	   	}
	   	
	   	public static void dismiss()
	   	{
	   		if (current != null)
	   			current.dismiss();
	   	}
	}
}
