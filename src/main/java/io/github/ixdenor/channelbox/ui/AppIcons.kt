/*
 * Builds a fixed set of 24-unit vector icons from SVG-style path strings and draws them through a
 * small composable. Each icon is a list of (path, filled) pairs that icon() turns into one
 * ImageVector, filling or stroking each path in white. The star and gear outlines are not written
 * out by hand; their path data is computed with trigonometry. AppIcon then draws any of these
 * icons at a chosen size and tint.
 */
package io.github.ixdenor.channelbox.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every property is built once, in declaration order, when the object is first used, and is then
 * shared by all callers.
 */
object AppIcons {
  // --- Transport & playback ---
  val play: ImageVector = icon("play", fill("M8,5L19,12L8,19Z"))
  val pause: ImageVector = icon("pause", fill("M7,5H10V19H7Z M14,5H17V19H14Z"))
  val rewind: ImageVector = icon("rewind", fill("M11,6L3,12L11,18Z M20,6L12,12L20,18Z"))
  val forward: ImageVector = icon("forward", fill("M4,6L12,12L4,18Z M13,6L21,12L13,18Z"))
  /**
   * Each dot is a large-arc from a point to a point 0.01 to its left, then closed with Z, which
   * gives an almost full circle; the same trick draws the other round shapes below.
   */
  val more: ImageVector = icon("more", fill("M12,4.5A2,2 0 1,1 11.99,4.5Z M12,10A2,2 0 1,1 11.99,10Z M12,15.5A2,2 0 1,1 11.99,15.5Z"))
  val list: ImageVector = icon("list", stroke("M4,6H20 M4,12H20 M4,18H14"))
  val record: ImageVector = icon("record", fill("M12,5A7,7 0 1,1 11.99,5Z"))
  val stop: ImageVector = icon("stop", fill("M6,6H18V18H6Z"))

  // --- Navigation & status ---
  val power: ImageVector = icon("power", stroke("M12,3V11"), stroke("M7.05,6.05A7.5,7.5 0 1,0 16.95,6.05"))
  val refresh: ImageVector = icon("refresh", stroke("M19,12A7,7 0 1,1 16.95,7.05"), stroke("M17,3V7.5H12.5"))
  val info: ImageVector = icon(
    "info", stroke("M12,3A9,9 0 1,1 11.99,3Z"), stroke("M12,11V16.5"), fill("M12,6.6A1.2,1.2 0 1,1 11.99,6.6Z"),
  )
  val close: ImageVector = icon("close", stroke("M6,6L18,18 M18,6L6,18"))
  val up: ImageVector = icon("up", stroke("M6,15L12,9L18,15"))
  val down: ImageVector = icon("down", stroke("M6,9L12,15L18,9"))
  val guide: ImageVector = icon("guide", stroke("M4,5H20V19H4Z M4,10H20 M4,14.5H20 M10,10V19"))

  // --- Categories & entities ---
  val audio: ImageVector = icon(
    "audio", stroke("M9,17V6L19,4V15"), fill("M6.5,14.5A2.5,2.5 0 1,1 6.49,14.5Z M16.5,12.5A2.5,2.5 0 1,1 16.49,12.5Z"),
  )
  val captions: ImageVector = icon(
    "captions", stroke("M3.5,5.5H20.5V18.5H3.5Z"), stroke("M10.5,10.2A2,2 0 1,0 10.5,13.8 M17,10.2A2,2 0 1,0 17,13.8"),
  )
  val pip: ImageVector = icon("pip", stroke("M3,5H21V19H3Z"), fill("M12,11H19V17H12Z"))
  val grid: ImageVector = icon("grid", stroke("M4,4H11V11H4Z M13,4H20V11H13Z M4,13H11V20H4Z M13,13H20V20H13Z"))
  val shield: ImageVector = icon("shield", stroke("M12,3L19,6V11.5C19,15.9 16,19.6 12,21C8,19.6 5,15.9 5,11.5V6Z"), stroke("M9,12L11.2,14.2L15.2,10"))
  val folder: ImageVector = icon("folder", stroke("M3.5,6.5H9.5L11.5,8.5H20.5V18.5H3.5Z"))
  val home: ImageVector = icon("home", stroke("M4,11L12,4L20,11 M6.5,9V20H17.5V9"))
  val download: ImageVector = icon("download", stroke("M12,4V15 M7.5,10.5L12,15L16.5,10.5 M5,20H19"))
  val globe: ImageVector = icon("globe", stroke("M12,3A9,9 0 1,1 11.99,3Z M3,12H21 M12,3C9.5,6 9.5,18 12,21 M12,3C14.5,6 14.5,18 12,21"))
  val lock: ImageVector = icon("lock", stroke("M6,11H18V20H6Z"), stroke("M8.5,11V8A3.5,3.5 0 0,1 15.5,8V11"))
  val search: ImageVector = icon("search", stroke("M10.5,4A6.5,6.5 0 1,1 10.49,4Z M15.5,15.5L20,20"))
  val phone: ImageVector = icon("phone", stroke("M8,3H16V21H8Z M11,18H13"))
  val film: ImageVector = icon(
    "film", stroke("M4,5H20V19H4Z M8,5V19 M16,5V19 M4,9.5H8 M4,14.5H8 M16,9.5H20 M16,14.5H20"),
  )
  val tv: ImageVector = icon("tv", stroke("M3,6H21V17H3Z M8,21H16 M12,17V21"))
  val star: ImageVector = star(filled = true)
  val starOutline: ImageVector = star(filled = false)

  // --- App chrome ---
  val settings: ImageVector = gear()
  val exit: ImageVector = icon("exit", stroke("M14,4H19V20H14"), stroke("M4,12H14 M10,8L14,12L10,16"))

  /**
   * The viewport and the size are both 24, so path coordinates map one to one onto dp at the
   * default size. Paths are added in the order given, so later paths paint over earlier ones.
   * Drawing in white lets the tint passed to Icon set the colour on screen.
   */
  private fun icon(name: String, vararg paths: Pair<String, Boolean>): ImageVector {
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    paths.forEach { (data, filled) ->
      if (filled) b.addPath(pathData = addPathNodes(data), fill = SolidColor(Color.White))
      else b.addPath(
        pathData = addPathNodes(data), stroke = SolidColor(Color.White),
        strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
      )
    }
    return b.build()
  }

  /**
   * These two helpers only tag the path string with the Boolean that icon() reads to choose
   * between stroke and fill.
   */
  private fun stroke(d: String) = d to false
  private fun fill(d: String) = d to true

  /**
   * Builds ten vertices that alternate between radius 9 and radius 3.9 around the point (12,
   * 12.6), which gives a five-pointed star.
   */
  private fun star(filled: Boolean): ImageVector {
    val d = buildString {
      for (i in 0 until 10) {
        if (i != 0) append(' ')
        val r = if (i % 2 == 0) 9.0 else 3.9
        // Starting at -90 degrees puts the first tip straight up, and each step adds 36 degrees.
        // For example, i=1 has radius 3.9 at -54 degrees, which gives about (14.29, 9.45).
        val a = Math.toRadians(-90.0 + i * 36)
        append(if (i == 0) "M" else "L").append(12 + r * cos(a)).append(',').append(12.6 + r * sin(a))
      }
      append("Z")
    }
    return icon(if (filled) "star" else "star_outline", if (filled) fill(d) else stroke(d))
  }

  /**
   * Each of the 16 points becomes two vertices, 5.625 degrees either side of its centre angle, so
   * the teeth have flat tops. For example, i=0 at radius 9 gives about (20.96, 11.12) and (20.96,
   * 12.88).
   */
  private fun gear(): ImageVector {
    val d = buildString {
      for (i in 0 until 16) {
        // Even points sit on the outer rim, odd points on the inner one.
        val r = if (i % 2 == 0) 9.0 else 7.0
        val centre = i * 360.0 / 16
        val spread = 360.0 / 64
        val low = Math.toRadians(centre - spread)
        val high = Math.toRadians(centre + spread)
        append(if (i == 0) "M" else "L")
        // No separator is needed between iterations, because each M or L command letter ends the
        // number before it.
        append("${12 + r * cos(low)},${12 + r * sin(low)}")
        append("L${12 + r * cos(high)},${12 + r * sin(high)}")
      }
      append("Z")
    }
    // The second path is the hollow hub drawn on top of the toothed rim.
    return icon("settings", stroke(d), stroke("M12,9A3,3 0 1,1 11.99,9Z"))
  }
}

/**
 * The content description is always null, so accessibility services skip the icon. The size is
 * chained after the caller's modifier.
 */
@Composable
fun AppIcon(icon: ImageVector, tint: Color = Palette.text, size: Dp = 18.dp, modifier: Modifier = Modifier) {
  Icon(icon, null, modifier.size(size), tint)
}
