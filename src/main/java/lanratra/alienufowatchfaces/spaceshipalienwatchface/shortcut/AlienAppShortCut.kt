package lanratra.alienufowatchfaces.spaceshipalienwatchface.shortcut

import lanratra.alienufowatchfaces.spaceshipalienwatchface.R

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import java.util.HashMap

class AlienAppShortCut(context: Context) {

    var context: Context
    var mShortcutTLeft: AlienCheckInteractiveArea
    var mShortcutTRight: AlienCheckInteractiveArea
    var mShortcutBLeft: AlienCheckInteractiveArea
    var mShortcutBRight: AlienCheckInteractiveArea
    var mIsRound: Boolean = false
    var mInteractiveAreas: HashMap<String, AlienCheckInteractiveArea> = HashMap<String, AlienCheckInteractiveArea>()
    var mScale: Float = 0.0f
    var mType: Int = 0
    var sharedPreferences: SharedPreferences

    var topLeft = 1
    var topRight = 2
    var bottomLeft = 3
    var bottomRight = 4

    init {
        this.context = context
        // sharedPreferences must be assigned before getCurrentValue runs, because that method
        // reads from it.
        this.sharedPreferences = this.context.getSharedPreferences(this.context.resources.getString(R.string.app_name), 0)
        this.sharedPreferences.edit()
        getCurrentValue()
        this.mShortcutTLeft = AlienCheckInteractiveArea(this.context, "SHORTCUT_TLEFT")
        this.mShortcutTRight = AlienCheckInteractiveArea(this.context, "SHORTCUT_TRIGHT")
        this.mShortcutBLeft = AlienCheckInteractiveArea(this.context, "SHORTCUT_BLEFT")
        this.mShortcutBRight = AlienCheckInteractiveArea(this.context, "SHORTCUT_BRIGHT")
        // Areas are keyed by mKeyValue, so adding an area with an existing key replaces the
        // earlier one.
        addShortcutInteractiveArea(this.mShortcutBLeft)
        addShortcutInteractiveArea(this.mShortcutBRight)
        addShortcutInteractiveArea(this.mShortcutTRight)
        addShortcutInteractiveArea(this.mShortcutTLeft)
    }


    fun addShortcutInteractiveArea(areaRight: AlienCheckInteractiveArea) {
        this.mInteractiveAreas.put(areaRight.mKeyValue, areaRight)
    }

    /**
     * Launches the named activity directly. Any exception, not only a missing activity, ends in
     * the "app not installed" toast, since cNFE is set only after startActivity returns.
     */
    fun executeShortcut(packageName: String, className: String) {
        var cNFE = false
        val intent = Intent()
        intent.setAction("android.intent.action.MAIN")
        intent.setComponent(ComponentName(packageName, className))
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when the context
        // is not an Activity.
        intent.addFlags(268435456)
        try {
            context.startActivity(intent)
            cNFE = true
        } catch (e: ActivityNotFoundException) {
        } catch (e2: NullPointerException) {
        } catch (e3: Exception) {
        }
        if (!cNFE) {
          toast(context, "app not installed")
        }
    }

    /**
     * The defaults 1 to 4 apply only when no position has been stored yet, giving each corner its
     * own slot.
     */
    fun getCurrentValue() {
        topLeft = this.sharedPreferences.getInt("tl_position", 1)
        topRight = this.sharedPreferences.getInt("tr_position", 2)
        bottomLeft = this.sharedPreferences.getInt("bl_position", 3)
        bottomRight = this.sharedPreferences.getInt("br_position", 4)
    }

    /**
     * Maps shortcut ids 1 to 10 to labels, with the leading spaces kept in the returned text. Any
     * other id returns an empty string.
     */
    fun getShortCutType(type:Int):String{
        var value = ""
    when(type){
        1 -> {
            value = "     ALARM"
        }
        2 -> {
            value = "   CALENDAR"
        }
        3 -> {
            value = " FIND.PHONE"
        }
        4 -> {
            value = "     FLASH"
        }
        5 -> {
            value = "     G.MAPS"
        }
        6 ->{
            value = "     G.PLAY"
        }
        7 ->{
            value = "   SETTINGS"
        }
        8 ->{
            value = "STOPWATCH"
        }
        9 ->{
            value = "     TIMER"
        }
        10 ->{
            value = " TRANSLATE"
        }
        else -> {}
    }
    return value
    }
}
