/*
 * Stacks the login header, the two-number phone layout and the two-number account layout in one
 * vertical screen and wires all three to one listener object, so every report prints in click
 * order. It then taps the country name and help, clicks both cards of each layout, and finally
 * taps the account layout's other-ways button. Nothing is asserted; the printed lines are the
 * whole result.
 */
package com.xiaomi.passport.ui.view

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.account.passportsdk.account_sso.R
import com.xiaomi.passport.ui.data.PhoneAccount
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The three login-page views on one screen with two SIM numbers, kept out of the default test run:
 * each card is tapped and what the view reports to its page is printed.
 * Run: mvn -B -q test -Dtest=LoginViewsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class LoginViewsExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val first = PhoneAccount("+86 138 0000 0001", "Alice", true)
        // A null userName stands for a number with no account yet, which the listener prints as a
        // sign-up offer instead of a login.
        val second = PhoneAccount("+86 139 0000 0002", null, false)
        // One object implements all three OnActionListener interfaces, so the views need no
        // separate listeners and their reports interleave in a single stream.
        val page = object : DoublePhoneLayout.OnActionListener, DoublePhoneAccountLayout.OnActionListener,
            AccountLoginPageHeaderViewHolder.OnActionListener {
            override fun onCardClick(view: View, phoneAccount: PhoneAccount) =
                println("  card click -> ${phoneAccount.phone}: ${phoneAccount.userName?.let { "log in as $it" } ?: "no account yet, sign up"}")
            override fun onAgreementError(view: View, phoneAccount: PhoneAccount) =
                println("  card click -> agreement not ticked, ${phoneAccount.phone} not used")
            override fun onOtherWaysLoginClicked(view: View) = println("  other ways to log in")
            override fun onHelpClicked(view: View) = println("  help")
            override fun onCountryNameClicked(view: View) = println("  choose country")
        }
        val header = AccountLoginPageHeaderViewHolder.create(activity).apply { setCountryName("China"); setOnActionListener(page) }
        val doublePhone = DoublePhoneLayout(activity).apply { update(first, second, null); setOnActionListener(page) }
        val doubleAccount = DoublePhoneAccountLayout(activity).apply { setOnActionListener(page); update(first, second) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(header.viewRoot); addView(doublePhone); addView(doubleAccount)
        })
        // Both two-number layouts use the same two card ids, so the lookups below go through each
        // layout's own findViewById rather than the activity's, which would find only one match.
        val cards = listOf(R.id.phone_account_1, R.id.phone_account_2)

        println("Header: country ${header.tvCountryName.text}")
        header.tvCountryName.performClick()
        header.tvHelp.performClick()
        println("DoublePhoneLayout: " + doublePhone.findViewById<TextView>(R.id.tv_page_title).text)
        // Before the agreement is ticked, these clicks are expected to reach onAgreementError
        // instead of onCardClick, as LoginViewsTest asserts for the same layout.
        cards.forEach { doublePhone.findViewById<View>(it).performClick() }
        println("DoublePhoneLayout, agreement ticked:")
        // Ticking the agreement is what lets the same two clicks through to onCardClick.
        doublePhone.setUserAgreementSelected(true)
        cards.forEach { doublePhone.findViewById<View>(it).performClick() }
        println("DoublePhoneAccountLayout: " + doubleAccount.findViewById<TextView>(R.id.tv_page_title).text)
        cards.forEach { doubleAccount.findViewById<View>(it).performClick() }
        // This button reaches onOtherWaysLoginClicked.
        doubleAccount.findViewById<View>(R.id.btn_login_other).performClick()
    }
}
