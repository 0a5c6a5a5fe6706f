/*
 * Checks the profile screen in two sign-in states. First it checks the Firebase sign-in prompt and
 * the signed-in view with name and e-mail. It then checks the city account form: a wrong password
 * leaves no stored user, and a right one stores the user's details and shows them.
 */
package cz.jalmevel.cityguide.fragment

import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.AppTest
import cz.jalmevel.cityguide.tap
import cz.jalmevel.cityguide.type
import cz.jalmevel.cityguide.utils.CityguidePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Every test in this class runs on a 360dp wide, 2400dp tall screen configuration.
 */
@Config(qualifiers = "w360dp-h2400dp")
class ProfileFragmentTest : AppTest() {

    /**
     * Signs out after each test, so no Firebase session carries over to the next one.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun profileShowsTheSignInAndLogsIntoTheCityAccount() {
        val activity = open("cityguide://profile")
        assertTrue(activity.screen() is ProfileFragment)
        assertTrue(activity.texts().containsAll(listOf("Po přihlášení můžete přidávat hodnocení.", "Přihlásit se")))

        // Once signed in, the prompt and its button must be gone and the name, e-mail and sign-out
        // appear.
        FirebaseAuth.getInstance().signInForTest("u1", "jana.novakova@city.example", "Jana N.")
        settle()
        var texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Jana N.", "E-mail: jana.novakova@city.example", "Odhlásit se")))
        assertTrue(texts.toString(), "Přihlásit se" !in texts)

        val root = activity.window.decorView
        root.type("E-mail", "jana.novakova@city.example")
        root.type("Heslo", "spatne")
        root.tap("Přihlásit k účtu")
        settle()
        // A wrong password only shows this toast. No user info is written to prefs.
        assertEquals("Přihlášení se nezdařilo: Nesprávný e-mail nebo heslo", ShadowToast.getTextOfLatestToast())
        assertNull(CityguidePrefs.userInfo)

        // The e-mail is not typed again, so the value typed earlier is what is sent.
        root.type("Heslo", "heslo123")
        root.tap("Přihlásit k účtu")
        settle()
        // A successful login stores the user's details in prefs. The profile then shows the full
        // name and phone, not just the Firebase display name.
        assertEquals("Nováková", CityguidePrefs.userInfo?.surname)
        texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Jana Nováková", "Telefon: +420 600 123 456", "Odhlásit z účtu")))
    }
}
