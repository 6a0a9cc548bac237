/*
 * Reads KML bytes into a DOM tree and turns every coordinates element into Point values. parse
 * goes two levels up from each coordinates element and picks that element's name, description and
 * style children by position. It maps the style text to a MarkerType and hands the coordinate text
 * to parseCoordinates, which splits it into longitude,latitude tuples. Points from all elements
 * are appended in document order to one list, and any exception is logged while the points
 * gathered so far are still returned.
 */
package com.drareza.util

import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Point
import java.io.ByteArrayInputStream
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import timber.log.Timber

/**
 * content holds the raw KML, and each parse call wraps it in a new stream, so parse can be called
 * more than once on the same instance.
 */
class KmlParser(val content: ByteArray) {

    fun parse(): ArrayList<Point> {
        var coordinatesList: NodeList
        val mPoints = ArrayList<Point>()
        var coordinatesString: String

        Timber.i("DOC = \n" + String(content))

        try {
            val inputStream: InputStream = ByteArrayInputStream(content)
            val factory = DocumentBuilderFactory.newInstance()
            try {
                // Reject DOCTYPE declarations so no external entities get resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: ParserConfigurationException) {
                Timber.w("[KmlParser::parse]: DOCTYPE restriction not supported: " + e.message)
            }
            // With the DOCTYPE feature set, a document that declares a DOCTYPE makes this call
            // throw, and the outer catch then returns an empty list.
            val doc: Document = factory.newDocumentBuilder().parse(inputStream)
            // Normalizing merges adjacent text nodes, so textContent of the children read below is
            // not split into fragments.
            doc.documentElement.normalize()

             coordinatesList = doc.getElementsByTagName("coordinates")
             for (itr:Int in 0 until coordinatesList.length) {
                 val coordinates = coordinatesList.item(itr)

                 // The element two levels up, for example a Placemark above a Point holding the
                 // coordinates, is the one whose children give name, description and style.
                 val placemark = coordinates.parentNode.parentNode
                 var nodeName : Node
                 var nodeDescription : Node?
                 var nodeType :Node?
                 for (i in 0 until   placemark.childNodes.length) {
                     Timber.i("[KmlParser::parse]: Item #%d = %s (%d", i, placemark.childNodes.item(i).textContent,
                         placemark.childNodes.item(i).textContent.length)
                 }
                 // Children sit at 0,2,4 or 1,3,5 depending on whether whitespace text nodes come
                 // first; a missing child (no description or style) is null.
                 if (placemark.childNodes.item(0).textContent.isNotBlank()) {
                     nodeName = placemark.childNodes.item(0)
                     nodeDescription = placemark.childNodes.item(2)
                     nodeType = placemark.childNodes.item(4)
                 }
                 else {
                     nodeName = placemark.childNodes.item(1)
                     nodeDescription = placemark.childNodes.item(3)
                     nodeType = placemark.childNodes.item(5)
                 }
                 Timber.i("[KmlParser::parse]: nodeName : "+ nodeName.textContent)
                 Timber.i("[KmlParser::parse]: nodeDescription : "+ nodeDescription?.textContent)
                 Timber.i("[KmlParser::parse]: nodeType : "+ nodeType?.textContent)

                 // The style text is matched exactly, including the leading '#'. For example,
                 // "#markerStart" gives START, while a missing style (null) or any unlisted text
                 // falls through to COORDINATE.
                 when (nodeType?.textContent) {
                     "#Parada", "#markerParada" -> {
                         coordinatesString = coordinates.textContent
                         mPoints.addAll(parseCoordinates(coordinatesString, MarkerType.STOP, nodeName.textContent))
                     }
                     "#markerStart" -> {
                         coordinatesString = coordinates.textContent
                         mPoints.addAll(parseCoordinates(coordinatesString, MarkerType.START, nodeName.textContent))
                     }
                     "#markerEnd" -> {
                         coordinatesString = coordinates.textContent
                         mPoints.addAll(parseCoordinates(coordinatesString, MarkerType.END, nodeName.textContent))
                     }
                     "#markerGasolinera" -> {
                         coordinatesString = coordinates.textContent
                         mPoints.addAll(parseCoordinates(coordinatesString, MarkerType.STATION, nodeName.textContent))
                     }
                     "#markerWaypts" -> {
                         coordinatesString = coordinates.textContent
                         mPoints.addAll(parseCoordinates(coordinatesString, MarkerType.WAYPOINT, nodeName.textContent))
                     }
                     else -> {
                         coordinatesString = coordinates.textContent
                         mPoints.addAll(parseCoordinates(coordinatesString, MarkerType.COORDINATE, nodeName.textContent))
                     }
                 }
             }
        }
        catch (e: Exception) {
            // Because mPoints is declared outside the try, an error in a later element still
            // returns the points already added from earlier ones.
            Timber.e("[KmlParser::parse]: Error parsing route: " + e.message)
            e.printStackTrace()
        }
        return mPoints
    }

    /**
     * KML lists each tuple as "longitude,latitude[,altitude]" with whitespace between tuples; every
     * point gets the same marker type and title.
     */
    private fun parseCoordinates(coordinates: String, type: MarkerType, title: String? = null): ArrayList<Point> {
        var values: Array<String>
        var latitude: Double
        var longitude: Double

        val mPoints: ArrayList<Point> = ArrayList()
        // Any whitespace separates tuples, so space-separated tuples on one line are read one by
        // one.
        val mCoordinates = coordinates.split(Regex("\\s+"))
        Timber.i("[KmlParser::parseCoordinates]: Source coordinates = %s", coordinates)
        Timber.i("[KmlParser::parseCoordinates]: Escaped coordinates size = %d", mCoordinates.size)
        Timber.i("[KmlParser::parseCoordinates]: Escaped coordinates = %s", mCoordinates)
        for (item: String in mCoordinates) {
            // Trailing empty fields are removed, so "-3.7,40.4," keeps two values, and an empty
            // item becomes an empty array.
            values = item.split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (values.size >= 2 && values[0].isNotEmpty() && values[1].isNotEmpty()) {
                // KML puts longitude first, so "-3.7,40.4,0" gives latitude 40.4 and longitude
                // -3.7; any altitude field is ignored.
                latitude = values[1].toDouble()
                longitude = values[0].toDouble()
                mPoints.add(
                    Point(
                        latitude = latitude,
                        longitude = longitude,
                        type = type,
                        title = title
                    )
                )
                Timber.i("[KmlParser::parseCoordinates]: Coordinate = " + values[1].toDouble() + ", " + values[0].toDouble())
            }
        }
        // Points keep the order of the tuples in the text, and the list is empty when no tuple has
        // both values.
        return mPoints
    }
}
