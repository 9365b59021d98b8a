/*
 * Shows a plain-text user guide read from the app assets, choosing the file by the default locale,
 * and sets the toolbar to a titled bar with a back button. loadGuideText runs inside onCreateView
 * after guideText is found, because it writes straight into that view.
 */
package com.seltedor.opro9home.ui.main.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.seltedor.opro9home.BaseFragment;
import com.seltedor.opro9home.R;
import com.seltedor.opro9home.ui.main.MainViewModel;
import com.seltedor.opro9home.ui.main.ToolBarState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class UserGuideFragment extends BaseFragment {
    private MainViewModel mainViewModel;
    private ToolBarState toolBarState;
    private TextView guideText;
    @Override
    public String logTag() {
        return UserGuideFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_user_guide, container, false);
        guideText = root.findViewById(R.id.text_view_user_guide);


        // Activity-scoped, so the toolbar state set here replaces the one the previous screen
        // posted.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
        // The flags are OR-ed, so the bar is both visible and shows a back button; the right side
        // gets nothing.
        toolBarState = new ToolBarState(getString(R.string.tab_title_user_guide),
                ToolBarState.TYPE_VISIBLE | ToolBarState.TYPE_BACK, ToolBarState.TYPE_NONE);
        mainViewModel.getToolBarStateMutableLiveData().setValue(toolBarState);

        loadGuideText();

        return root;
    }

    public void loadGuideText(){
        try{
            InputStream inputStream;
            BufferedReader reader;
            String line;
            StringBuilder contentText = new StringBuilder();
            String language = Locale.getDefault().getLanguage();
            // zh with country CN reads user_guide_cn.txt, and other Chinese locales and every
            // unlisted language read user_guide_tw.txt. en and ja each read their own file.
            switch (language){
                case "zh":
                    if(Locale.getDefault().getCountry().equals("CN")){
                        inputStream =  getResources().getAssets().open("user_guide_cn.txt");
                    } else {
                        inputStream =  getResources().getAssets().open("user_guide_tw.txt");
                    }
                    break;
                case "en":
                    inputStream =  getResources().getAssets().open("user_guide_en.txt");
                    break;
                case "ja":
                    inputStream =  getResources().getAssets().open("user_guide_ja.txt");
                    break;
                default:
                    inputStream =  getResources().getAssets().open("user_guide_tw.txt");
                    break;
            }
            // The assets are decoded as UTF-8 whatever the device's default charset is.
            InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(streamReader);
            // readLine strips line endings, so a newline is appended after every line; a
            // three-line file therefore yields text that ends with a newline after the third line.
            while((line = reader.readLine()) != null){
                contentText.append(line);
                contentText.append("\n");
            }
            reader.close();
            guideText.setText(contentText.toString());

        }
        catch (IOException e)
        {
            // On any IOException, such as a missing asset, the stack trace is printed and the text
            // view keeps whatever text its layout gave it.
            e.printStackTrace();
        }
    }

}
