/*
 * Presents a nearly full-screen form that asks for an email, a number and a description, and
 * reports them through DataCallBack. MyTextWatcher instances on the email and number fields report
 * back through mEditTextCheckCallBack, which sets a validity flag for each field by view id. The
 * confirm button reads those flags through isDataLegal. When all of them hold, it sends the three
 * texts and dismisses; otherwise it shows a toast for the first failing field. The skip button
 * sends three nulls and dismisses without checking anything.
 */
package com.allavan.sciflycam.calibration;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavan.sciflycam.utils.MyTextWatcher;
import com.ralrinia.RealFlashCamera.R;

public class UserInfoInputDialog extends Dialog {

    /**
     * 对外的回调接口
     */
    public interface DataCallBack {
        void onDataResult(String email,String number, String description);
    }

    /**
     * May be null; both buttons check it before calling and still dismiss the dialog.
     */
    private DataCallBack mCallBack;
    private Context mContext;

    // 输入框控件
    private EditText mEmail;
    private EditText mNumber;
    private EditText mDescription;

    //跳过按钮 （所有数据都为空）
    private Button mSkipButton;
    //确认按钮
    private Button mSureButton;


    //配置是否数据合法
    private boolean isEmailLegal = false;
    /**
     * Email and number start invalid, so confirm is refused until each watcher has reported valid
     * input; description starts valid and gets no watcher in initView.
     */
    private boolean isNumberLegal = false;
    private boolean isDescriptionLegal = true;

    public UserInfoInputDialog(Context context, DataCallBack callback) {
        super(context, R.style.DialogStyles);
        mCallBack = callback;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_userinfo_input);
        Window window = getWindow();
        //窗口尺寸略小于屏幕
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Shrinks the window by 100 px in each dimension, so a 1080x1920 display gives 980x1820.
        window.setLayout(size.x - 100, size.y - 100);
        initView();
    }

    /**
     * 初始化操作
     */

    private void initView(){
        if(mContext == null){
            return;
        }
        mEmail = (EditText)findViewById(R.id.user_info_email_edit);
        mNumber = (EditText)findViewById(R.id.user_info_number_edit);
        mDescription = (EditText)findViewById(R.id.user_info_other_edit);
        mSkipButton = (Button)findViewById(R.id.user_info_skip);
        mSureButton = (Button) findViewById(R.id.user_info_ok);

        // 确认按钮事件监听
        mSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 数据合法
                if(isDataLegal()) {
                    // Empty strings, not null, are sent for any field whose view or text is
                    // missing, which keeps a confirmed result distinct from the all-null skip
                    // result.
                    String email = "";
                    String number = "";
                    String description = "";

                    if(mEmail != null && mEmail.getText() != null){
                        email = mEmail.getText().toString();
                    }
                    if(mNumber != null && mNumber.getText() != null){
                        number = mNumber.getText().toString();
                    }

                    if(mDescription != null && mDescription.getText() != null){
                        description = mDescription.getText().toString();
                    }

                    if(mCallBack != null){
                        mCallBack.onDataResult(email,number,description);
                    }

                    dismiss();
                }
                // 输入不合法给提示
                else{
                    // Only one toast appears per press, so an invalid email hides any number error
                    // until the email passes.
                    if(!isEmailLegal){
                        // 提示邮箱不合法
                        Toast toast = Toast.makeText(mContext,mContext.getResources().getString(R.string.dialog_user_info_email_error),Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    else if(!isNumberLegal){
                        //提示号码不合法
                        Toast toast = Toast.makeText(mContext,mContext.getResources().getString(R.string.dialog_user_info_number_error),Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        // 跳过按钮
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 回调全部为空
                if(mCallBack != null){
                    // Nulls mark a skipped form, and the validity flags are not consulted.
                    mCallBack.onDataResult(null, null,null);
                }
                // 关闭对话框
                dismiss();
            }
        });

        // 邮箱输入后监听器
        MyTextWatcher emailInput = new MyTextWatcher(mContext,mEmail,MyTextWatcher.INPUT_TYPE_EMAIL,mEditTextCheckCallBack);
        // The same watcher object is registered for both text changes and focus changes on the
        // field.
        mEmail.addTextChangedListener(emailInput);
        mEmail.setOnFocusChangeListener(emailInput);

        // 号码输入后监听器
        MyTextWatcher numInput = new MyTextWatcher(mContext,mNumber,MyTextWatcher.INPUT_TYPE_NUMBER,mEditTextCheckCallBack);
        mNumber.addTextChangedListener(numInput);
        mNumber.setOnFocusChangeListener(numInput);
    }


    /**
     * Turns each watcher's verdict into a flag, chosen by the id of the reporting view; any other
     * id is ignored.
     */
    private MyTextWatcher.EditTextCheckCallBack mEditTextCheckCallBack = new MyTextWatcher.EditTextCheckCallBack() {
        @Override
        public void onInputOK(EditText editext) {
            if(editext == null){
                return;
            }
            switch (editext.getId()){
                case R.id.user_info_email_edit:
                    isEmailLegal = true;
                    break;
                case R.id.user_info_number_edit:
                    isNumberLegal = true;
                    break;
                case R.id.user_info_other_edit:
                    isDescriptionLegal = true;
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onInputError(EditText editext) {
            if(editext == null){
                return;
            }
            switch (editext.getId()){
                case R.id.user_info_email_edit:
                    isEmailLegal = false;
                    break;
                case R.id.user_info_number_edit:
                    isNumberLegal = false;
                    break;
                case R.id.user_info_other_edit:
                    // The description flag is set to true in both the OK and the error branch, so
                    // the description never blocks confirmation.
                    isDescriptionLegal = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 输入合法性检测
     */
    protected boolean isDataLegal(){
        // 邮箱、号码和备注均合法，且确认按钮已初始化
        return isEmailLegal && isDescriptionLegal && isNumberLegal && (mSureButton != null);
    }
}
