package de.meldalio.android.smartphonehilfe.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.pojo.IntroModel;

/**
 * @class IntroNewsFragment.java
 * @package de.meldalio.android.smartphonehilfe.fragments
 * @brief This fragment shows a header, a description and an image of an intro page
 */
public class IntroNewsFragment extends Fragment {

    /**
     * The argument key for the intro model this fragment shows.
     */
    public static final String ARG_TEXT = "ARG_TEXT";

    /**
     * Integer value read from the arguments under {@link #ARG_TEXT}.
     */
    public int nr;

    private TextView header;
    private TextView detail;

    private ImageView image;


    /**
     * Factory method for this fragment class. Constructs a new fragment for the given intro model.
     */
    public static Fragment newInstance(IntroModel text) {
        // The model goes into the arguments Bundle because the system recreates fragments with the
        // empty constructor, and only the arguments survive that.
        Fragment fragment = new IntroNewsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment, so all
     * input has to come through the arguments.
     */
    public IntroNewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            nr = getArguments().getInt(ARG_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_intro_news, container, false);

        header = (TextView) rootView.findViewById(R.id.txt_tutorial);
        detail = (TextView) rootView.findViewById(R.id.txt_tutorial_desc);
        image = (ImageView) rootView.findViewById(R.id.img_tutorial);


        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are bound in onCreateView, which runs before this, so setUpTutorial can use
        // header, detail and image.
        parseIntent();
    }

    private void parseIntent() {
        if (getArguments() != null) {
            IntroModel model = getArguments().getParcelable(ARG_TEXT);
            // With no model, the layout keeps whatever default content it was inflated with.
            if (model != null) {
                setUpTutorial(model);
            }

        }
    }

    private void setUpTutorial(IntroModel model) {

        // set content from the intro model
        header.setText(model.getHeader());
        detail.setText(model.getText());
        image.setImageResource(model.getDrawable());
    }

}
