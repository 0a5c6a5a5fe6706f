package cz.jalmevel.cityguide

import android.content.Context
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * Instantiates the fragment whose fully qualified class name is stored in a string resource, so
 * the concrete screen can be swapped per build by resource. Requires a public no-arg constructor;
 * returns null if the class is missing, has no such constructor, throws, or is not a T.
 */
inline fun <reified T : Fragment> Context.getFragment(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): T? {
    val fragmentClassName = getString(fragmentClassNameRes)
    try {
        val fragmentClass = Class.forName(fragmentClassName)
        val fragmentCtor = fragmentClass.getConstructor()
        val fragment = fragmentCtor.newInstance()
        (fragment as? T)?.let { _fragment ->
            if (argsBundle != null) {
                // A null bundle leaves any arguments the constructor set untouched.
                _fragment.arguments = argsBundle
            }
            return _fragment
        }
    } catch (ex: Exception) {
        return null
    }
    return null
}

/**
 * Same as the resource variant, but takes the class name directly.
 */
inline fun <reified T : Fragment> Context.getFragment(fragmentClassName: String, argsBundle: Bundle? = null): T? {
    try {
        val fragmentClass = Class.forName(fragmentClassName)
        val fragmentCtor = fragmentClass.getConstructor()
        val fragment = fragmentCtor.newInstance()
        (fragment as? T)?.let { _fragment ->
            if (argsBundle != null) {
                _fragment.arguments = argsBundle
            }
            return _fragment
        }
    } catch (ex: Exception) {
        return null
    }
    return null
}

/**
 * Non-reified variant callable from non-inline code; only checks that the instance is a Fragment.
 */
fun Context.getFragmentX(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): Fragment? {
    val fragmentClassName = getString(fragmentClassNameRes)
    try {
        val fragmentClass = Class.forName(fragmentClassName)
        val fragmentCtor = fragmentClass.getConstructor()
        val fragment = fragmentCtor.newInstance()
        (fragment as? Fragment)?.let { _fragment ->
            if (argsBundle != null) {
                _fragment.arguments = argsBundle
            }
            return _fragment
        }
    } catch (ex: Exception) {
        return null
    }
    return null
}
