/*
 * Checks the challenge screen in front of the parameters and the list behind it. Each named
 * parameter is seeded with 100 plus its index, and a wrong answer resets the digits. The correct
 * answer opens a 48-row list, and each row opens a value editor titled with the parameter's name.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Stove;

@RunWith(RobolectricTestRunner.class)
public class ParametersActivityTest {

    /**
     * The 48 parameter names in list order; each one's index here sets its seeded value.
     */
    private static final String[] PARAMETERS = {"t-1", "t-10", "tE1", "tE2", "kk", "Fm-1", "Fm-3", "ncs", "kcs",
            "tS1", "CS1", "CS2", "td2", "ktd", "k-0", "k-1", "k-2", "k-3", "k-4", "k-5", "k-6", "k-7", "k-8", "k-9",
            "k-10", "td1", "k-11", "k-12", "k-13", "k-14", "k-15", "k-16", "k-17", "k-18", "E-C", "k-E", "EEC", "E-o",
            "t-s", "E-s", "kbf", "ksb", "kbo", "Edi", "Edo", "tdr", "Edr", "Xdr"};

    @Test
    public void challengeAnsweredOpensTheListOfParameters() {
        Stove stove = Phone.stove(true);
        for (int i = 0; i < PARAMETERS.length; i++) {
            stove.set(PARAMETERS[i], 100 + i);
        }
        Phone phone = Phone.advanced(stove);
        assertEquals(ParametersPasswordActivity.class, phone.tap("Parameters").getClass());

        phone.type("1");
        assertEquals(ParametersPasswordActivity.class, phone.click(R.id.actionText).getClass());
        // A rejected answer keeps the challenge screen and resets the field to 0000.
        assertEquals("0000", phone.digits());

        String challenge = phone.text(R.id.codeTextTitle);
        assertEquals(4, challenge.length());
        // The expected answer is one plus the sum of the four challenge digits. For example, 4712
        // gives 1+4+7+1+2 = 15, which is typed in as 0015.
        int answer = 1;
        for (char digit : challenge.toCharArray()) {
            answer += digit - '0';
        }
        phone.type(String.valueOf(answer));
        assertEquals(ParametersActivity.class, phone.click(R.id.actionText).getClass());
        // Waits long enough for all 48 values to be read into the list.
        phone.run(3000);

        assertEquals(48, ((RecyclerView) phone.view(R.id.recyclerView)).getAdapter().getItemCount());
        // Xdr is the last name, at index 47, so it shows 147; kk at index 4 shows 104.
        assertTrue(Phone.texts(phone.row("Xdr")).contains("147"));
        assertTrue(Phone.texts(phone.row("kk")).contains("104"));
        assertEquals(SingleValueActivity.class, phone.tap("kk").getClass());
        assertEquals("kk", phone.text(R.id.titleText));
    }
}
