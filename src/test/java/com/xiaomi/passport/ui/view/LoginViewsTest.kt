/*
 * Drives the three login-page views without an activity and checks four things: the title each
 * two-number layout picks for bound and unbound numbers, when the agreement blocks card clicks,
 * how dialog style reshapes the account layout, and how the header treats an empty country. Every
 * click-based test records reports in one listener as short strings and compares the whole list,
 * so both which callback fired and the order matter.
 */
package com.xiaomi.passport.ui.view

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.xiaomi.account.passportsdk.account_sso.R
import com.xiaomi.passport.ui.data.PhoneAccount
import com.xiaomi.passport.ui.utils.CustomUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginViewsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A non-null user name counts as a number bound to an account and null as unbound. The phone
     * strings are short ids that the recorded reports echo back.
     */
    private val alice = PhoneAccount("1", "Alice", true)
    private val bob = PhoneAccount("2", "Bob", false)
    private val unbound = PhoneAccount("3", null, false)
    private val otherUnbound = PhoneAccount("4", null, false)

    /** What the login page hosting the views is told, in order. */
    private class Reports : DoublePhoneLayout.OnActionListener, DoublePhoneAccountLayout.OnActionListener,
        AccountLoginPageHeaderViewHolder.OnActionListener {
        val seen = mutableListOf<String>()
        override fun onCardClick(view: View, phoneAccount: PhoneAccount) { seen += "card ${phoneAccount.phone}" }
        override fun onAgreementError(view: View, phoneAccount: PhoneAccount) { seen += "agreement ${phoneAccount.phone}" }
        override fun onOtherWaysLoginClicked(view: View) { seen += "other ways" }
        override fun onHelpClicked(view: View) { seen += "help" }
        override fun onCountryNameClicked(view: View) { seen += "country" }
    }

    /**
     * Resolves the id within the receiver, so a click always lands in the layout under test.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun doublePhoneTitleSaysWhetherTheNumbersLogInOrRegister() {
        val layout = DoublePhoneLayout(context)
        // The same layout is updated again for every pair, so each title also shows that update
        // replaces the previous one.
        fun title(first: PhoneAccount, second: PhoneAccount) =
            layout.apply { update(first, second, null) }.findViewById<TextView>(R.id.tv_page_title).text.toString()
        // Expected pairing: both bound gives the login title, one bound in either slot gives the
        // login-or-register title, and neither bound gives the register title.
        assertEquals(listOf(R.string.login_by_local_phone_long_text, R.string.login_register_by_local_phone_long_text,
            R.string.login_register_by_local_phone_long_text, R.string.register_by_local_phone_long_text).map(context::getString),
            listOf(title(alice, bob), title(alice, unbound), title(unbound, bob), title(unbound, otherUnbound)))
    }

    @Test
    fun doublePhoneCardClicksPassOnlyWithTheAgreementTicked() {
        val layout = DoublePhoneLayout(context)
        val reports = Reports()
        layout.update(alice, unbound, null)
        layout.setOnActionListener(reports)
        layout.click(R.id.phone_account_1)
        layout.setUserAgreementSelected(true)
        layout.click(R.id.phone_account_2)
        // Per the expected list, making the agreement visible blocks the next card click even
        // though it was ticked before ("agreement 3"). Hiding it again lets "card 1" through.
        layout.setUserAgreementVisible(true)
        layout.click(R.id.phone_account_2)
        layout.setUserAgreementVisible(false)
        layout.click(R.id.phone_account_1)
        layout.click(R.id.btn_login_other)
        assertEquals(listOf("agreement 1", "card 3", "agreement 3", "card 1", "other ways"), reports.seen)
        // Hiding the agreement means GONE here, not INVISIBLE.
        assertEquals(View.GONE, layout.findViewById<View>(R.id.agreement_view).visibility)
    }

    @Test
    fun doublePhoneAccountCardsShowTheirPlaceholdersAndNames() {
        val layout = DoublePhoneAccountLayout(context)
        // The checks below read card children by position: index 0 must be the avatar ImageView
        // and index 2 the view whose visibility is compared.
        val cards = listOf(R.id.phone_account_1, R.id.phone_account_2).map { layout.findViewById<PhoneAccountCard>(it) }
        fun shown(first: PhoneAccount, second: PhoneAccount) = layout.apply { update(first, second) }.let {
            // createdFromResId tells which drawable resource the avatar came from, since the
            // drawables cannot be compared directly.
            cards.map { card -> shadowOf((card.getChildAt(0) as ImageView).drawable).createdFromResId to card.getChildAt(2).visibility }
        }
        val sim = R.drawable.passport_ic_user_avatar_sim
        assertEquals(listOf(sim to View.VISIBLE, sim to View.VISIBLE), shown(alice, unbound))
        // The only change from the pair above is a first account whose third constructor argument
        // is false, and it switches both avatars from the plain SIM image to the numbered ones.
        assertEquals(listOf(R.drawable.passport_ic_user_avatar_sim1 to View.VISIBLE, R.drawable.passport_ic_user_avatar_sim2 to View.VISIBLE),
            shown(bob, unbound))
        // With both numbers unbound, the child at index 2 is hidden on both cards.
        assertEquals(listOf(View.GONE, View.GONE), shown(unbound, otherUnbound).map { it.second })
    }

    @Test
    fun dialogStyleHidesTitleAndImageUntilOtherWaysIsChosen() {
        val layout = DoublePhoneAccountLayout(context)
        val reports = Reports()
        val agree = TextView(context)
        val footer = FrameLayout(context).apply { addView(agree) }
        // IS_DIALOG_STYLE is a global flag read by the layout. It is set before setProtocalHolder
        // and update so both see dialog style, and the other-ways click later is expected to clear
        // it.
        CustomUtils.IS_DIALOG_STYLE = true
        layout.setProtocalHolder(FooterProtocalHolder(footer, agree))
        layout.setOnActionListener(reports)
        layout.update(alice, bob)
        // The footer is expected to be re-parented under the layout's protocol container.
        assertSame(layout.findViewById(R.id.protocal_container), footer.parent)
        val titleAndImage = listOf(R.id.tv_page_title, R.id.double_phone_account_top_iv).map { layout.findViewById<View>(it) }
        assertEquals(listOf(View.GONE, View.GONE), titleAndImage.map { it.visibility })

        layout.click(R.id.phone_account_2)
        // Besides being reported, this click is expected to turn dialog style off and hide the
        // agreement text.
        layout.click(R.id.btn_login_other)
        assertEquals(listOf("card 2", "other ways"), reports.seen)
        assertFalse(CustomUtils.IS_DIALOG_STYLE)
        assertEquals(View.GONE, agree.visibility)
        // The title and image come back only on the next update, so visibility follows the flag at
        // update time.
        layout.update(alice, bob)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), titleAndImage.map { it.visibility })
    }

    @Test
    fun headerHidesAnEmptyCountryAndReportsClicksOnceListened() {
        val header = AccountLoginPageHeaderViewHolder.create(context)
        // An empty name hides the country TextView, and a non-empty one makes it visible again.
        header.setCountryName("")
        assertEquals(View.GONE, header.tvCountryName.visibility)
        header.setCountryName("India")
        assertEquals(View.VISIBLE, header.tvCountryName.visibility)

        val reports = Reports()
        // Clicked before any listener is set; the click must simply be dropped, which is why the
        // recorded list starts with the later help click.
        header.tvHelp.performClick()
        header.setOnActionListener(reports)
        header.tvHelp.performClick()
        header.tvCountryName.performClick()
        assertEquals(listOf("help", "country"), reports.seen)
    }
}
