/*
 * Shows one help page chosen by the launching intent. onCreate reads the "V_Index" and "V_Title"
 * extras, binds the views of the shared general_msg layout and hides its input controls. CalcData
 * then parses the index and calls one of four GetHelp methods, which fills the three text views
 * with fixed Arabic text. Views must be bound before CalcData runs, since every GetHelp method
 * writes to tvTxt1, tvTxt2 and tvTxt3. Pressing back opens Doctor_HelpActivity and closes this
 * page.
 */
package com.dornetia.repdoctorvisits2.Help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornetia.repdoctorvisits2.R;

public class Help_DetailActivity extends Activity {



	Spinner spChoice;
	TextView tvTitle ;	
	EditText etAnswer;
	Button  btnSend;
	TextView tvTxt1;
	TextView tvTxt2;
	TextView tvTxt3;
	ImageView ivImage;

	
	/**
	 * Title shown in tvTitle. onCreate replaces it with the "V_Title" extra, so the empty default
	 * only holds before that.
	 */
	String V_Title = "";
	/**
	 * Topic index as it arrives in the intent, kept as text until CalcData parses it into index.
	 */
	String V_Index ;
	int   index ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_msg);
		
		// The intent must carry extras holding both keys. getExtras returns null when the intent
		// has none, and getString returns null for a missing key.
		Bundle extras = getIntent().getExtras();

		V_Index = extras.getString("V_Index");
		V_Title = extras.getString("V_Title");
		
		// Must run before CalcData, which writes into the text views bound here.
		Initialize_Views();
		
		CalcData();
	} 
	
	
	private void Initialize_Views()
    {
	 	 tvTitle = (TextView) findViewById(R.id.tvTitle);
	 	 tvTitle.setText(V_Title);

		 tvTxt1 = (TextView) findViewById(R.id.tvTxt1);
		 tvTxt2 = (TextView) findViewById(R.id.tvTxt2);
		 tvTxt3 = (TextView) findViewById(R.id.tvTxt3);
		 
		 ivImage = (ImageView) findViewById(R.id.ivImage);

		 spChoice = (Spinner) findViewById(R.id.spChoice);
		 etAnswer = (EditText) findViewById(R.id.etAnswer);
		 btnSend = (Button  ) findViewById(R.id.btnSend);
		 
		 // These controls are hidden because this page only displays text. INVISIBLE keeps their
		 // space in the layout, unlike GONE.
		 spChoice.setVisibility(View.INVISIBLE);
		 etAnswer.setVisibility(View.INVISIBLE);
		 btnSend.setVisibility(View.INVISIBLE);
		 
	}
	
	// Shows the help topic selected by its index
	private void CalcData() {
		// V_Index must be a decimal integer string, or parseInt throws NumberFormatException. For
		// example, "2" becomes 2 and selects GetHelp3. A value outside 0 to 3 matches no case, so
		// the three text views keep whatever the layout gives them.
		index = Integer.parseInt(V_Index);
		switch (index) {
		case 0:{  GetHelp1();        }break;
		case 1:{  GetHelp2();        }break;
		case 2:{  GetHelp3();        }break;
		case 3:{  GetHelp4();        }break;
		}
	}

	
	/**
	 * Topic 0. Like the other three topics, it fills tvTxt1, tvTxt2 and tvTxt3 with fixed
	 * concatenated strings, where \n starts a new line inside a view.
	 */
	private void GetHelp1()  
	{ 
 		tvTxt1.setText(" تقنية محسنة تسمح بتنقل أسرع وأكثر أمانا للبيانات ما يجعلها " +
 					   "أداة سهلة للإتصال بالإنترنت \n " +
 					   "تتيح الاستخدام المتزامن للتحدث وخدمات البيانات, ومعدل نقل بيانات أعلى (تصل إلى 14ميجابايت/ثانية) " +
 					   " " );
 		tvTxt2.setText(" تستخدم فى البرنامج للأتصال بالسرفر وتحديث البيانات وإرسال الزيارات المسجلة " +
 					   " تحتاج اشتراك خاص مع مزود الشبكة (فودافون) \n" +
					   "للإشتراك فى باقة 100ميجا/شهر :  يتم شحن رصيد لايقل عن 15 جنيه ثم طلب الرقم التالى: \n " +
					   "*2000*15# \n وانتظار رسالة تأكيد الأشتراك \n\n" +
			           "للإشتراك فى باقة 1جيجا/شهر بعد الأشتراك فى الباقة السابقة  :  يتم شحن رصيد لايقل عن 10 جنيه ثم طلب الرقم التالى: \n " +
					   "*2000*11# \n وانتظار رسالة تأكيد الأشتراك \n\n"+	
 					   " - يمكن استخدامها فى تحديد المواقع بدلا من استخدام  GPS \n تتميز عن ال GPS  بسرعة الأتصال وعدم استهلاك البطارية  ويمكن استخدامها فى الأماكن المغلقة"+
 					   " \n ولكن تحتاج اتصال بالأنترنت والموقع المحدد يكون غير دقيق ");
 		tvTxt3.setText(" لتفعيل الخدمة على الهاتف: \n" +
 					   " إعدادات الشبكات \n" +
					   "شبكات الهواتف المحمولة  \n" +
					   " إستخدام حزم البيانات \n\n"+
 					   
					   "لتفعيل خدمة تحديد المواقع باستخدام( 3G): \n" +
					   " إعدادات الموقع والأمان \n" +
					   " إستخدام الشبكات اللاسلكية ");
   } 
	   
	/**
	 * Topic 1. It sets the same three views with the same description, usage and setup split as
	 * topic 0.
	 */
	private void GetHelp2()  
	{
		tvTxt1.setText("هناك 22 قمر صناعي حول الأرض تقوم بإرسال واستقبال إشارات من أي جهاز يحتوي على دعم نظام " +
				        "تحديد المواقع\nوتقوم الأقمار بتحديد مكان هذه المنطقة وبالتالي تعطيك خطوط الطول والعرض و" +
				        "تحدد مكانك بدقة ");
		
		tvTxt2.setText("تستخدم فى البرنامج لتحديد مكانك ومعرفة الأطباء المطلوب زيارتهم فى المنطقة من حولك " +
				       "تتميز عن 3G بالدقة والسرعة فى تحديث الموقع ولا تحتاج اتصال بالأنترنت  " +
				       "ولكنها لا تعمل فى الأماكن المغلقة  " +
				       "وتحتاج الى وقت يصل الى 5 دقائق فى بداية الأتصال  " +
				       "وتستهلك طاقة اعلى من البطارية " );
		
		tvTxt3.setText(" لتفعيل الخدمة على الهاتف :\n" +
				       " إعدادات الموقع والأمان \n " +
				       "إستخدام الأقمار الصناعية " );
	} 

	/**
	 * Topic 2. Both lists are numbered inside the strings themselves, so reordering them means
	 * renumbering the text.
	 */
	private void GetHelp3()  
	{
		tvTxt1.setText("*يجب ضبط اعدادات الجهاز حتى يعمل التطبيق بشكل جيد\n" );
		
		tvTxt2.setText("1-استخدام شريحة الشركة التى تحمل رقمك الأساسى داخل الشركة\n" +
					   "2-تفعيل باقة الإنترنت لتحديد المواقع بسهولة واستقبال وارسال البيانات من وإلى السرفر\n" +
					   "3-ضبط اعدادات الوقت والتاريخ تلقائيا من خلال الشبكة\n" +
				       "4-الغاء تفعيل المواقع الوهمية التى تسبب فى الخروج تلقائيا من التطبيق\n" +
					   "5-ضبط اعدادات الموقع على وضع توفير الطاقة أو استخدام الشبكات الاسلكية فقط\n");


		tvTxt3.setText("**عند حدوث اى مشكلة فى التطبيق بعد عمل كل هذه الخطوات بالترتيب وتفحص التطبيق بعد كل خطوة قبل الإنتقال للخطوة التى تليها\n" +
					   "1-تأكد من وجود اتصال بالإنترنت\n" +
					   "2-تأكد من إمكانية الدخول على موقع الشركة\n" +
					   "3-قم بعمل مزامنة للبيانات مع السرفر\n" +
				       "4-قم بإزالة التطبيق وتحميله مرة أخرى\n" +
					   "5-قم بالإتصال بإدارة النظم والمعلومات لمتابعة المشكلة" );
		
		
	}
	
	/**
	 * Topic 3. The button label is written in Latin script on its own line between two \n breaks.
	 */
	private void GetHelp4()  
	{
		tvTxt1.setText("تستخدم هذه الصفحة في إرسال مصاريف الإنتقال عند الضغط على\n(Send Request)\n" );
		
		tvTxt2.setText("1-  هذه الصفحة تقوم بإرسال مصاريف الإنتقال للزيارات فقط للشهر السابق\n" +
				       "2- بعد إرسال الطلب يمكن متابعة حالة الطلب و الإمضاءات\n" +
					   "3- تأكد من إرسال جميع زيارات الشهر السابق المعلقة على الجهاز قبل استخدام هذه الصفحة\n" );


		tvTxt3.setText("- لا تستخدم هذه الصفحة لإرسال مصاريف الإنتقال للإجتماعات او التدريب ... إلخ\n" +
				       "- للإستفسار برجاء الاتصال بإدارة المراجعة" );
		
		
	}


	
 
    @Override public void onBackPressed() {
        // Starts the help list as a new activity rather than relying on the back stack, so the
        // list appears even when this page was not opened from it.
        Intent it = new Intent(getApplicationContext(), Doctor_HelpActivity.class );
        startActivity(it); 

    	// finish removes this page from the stack after the list is started. super.onBackPressed
    	// then runs the default back handling for an activity that is already finishing.
    	this.finish();    
        super.onBackPressed();
    }
}
