/*
 * Reads a SCORM package's imsmanifest.xml, which the base constructor locates, and sets launchFile
 * from the first href found under the top-level resources element. The constructor runs Parse as
 * soon as the base class has resolved manifestPath, so launchFile is ready once the object exists.
 * Parsing uses a DOM builder from newDocumentBuilderFactory. Any failure, such as a missing
 * manifest or bad XML, is caught and ignored, and launchFile keeps whatever value it had.
 */
package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.FileInputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

class ScormManifest : CourseManifest {
    /**
     * This is a getter rather than a stored value because the base constructor reads manifestName
     * before this class's fields are initialised.
     */
    override val manifestName: String
        get() = "imsmanifest.xml"

    internal constructor(rootFolder: String) : super(rootFolder) {

        Parse()
    }

    fun Parse() {
        try {

            val manifest = FileInputStream(manifestPath)
            val factory = newDocumentBuilderFactory()
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(manifest)

            val nodes = doc.documentElement.childNodes
            var length = nodes.length
            if (length > 0) {
                for (i in 0 until length) {
                    val node = nodes.item(i)
                    if (node.nodeName == "resources") {
                        val scoNodes = node.childNodes
                        // Reassigning length here does not change the outer loop, whose range was
                        // fixed when that loop began.
                        length = scoNodes.length
                        if (length > 0) {
                            for (j in 0 until length) {
                                val subnode = scoNodes.item(j)
                                val nodeAttributes = subnode.attributes
                                // Non-element children such as whitespace text have null
                                // attributes and set index.html. A later element with an href
                                // still overwrites it, and break then ends only the scan of
                                // resources.
                                if (nodeAttributes != null) {
                                    val hrefAttribute = nodeAttributes.getNamedItem("href")?.nodeValue
                                    if (hrefAttribute != null) {
                                        launchFile = hrefAttribute.trim { it <= ' ' }
                                        break
                                    }
                                } else {
                                    // No attributes, fall back to index.html
                                    launchFile = "index.html"
                                }
                            }
                        }

                    }
                }
            }

        } catch (e: Exception) {

        }

    }

    private fun newDocumentBuilderFactory(): DocumentBuilderFactory {
        val factory = DocumentBuilderFactory.newInstance()
        for (feature in listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        )) {
            try {
                factory.setFeature(feature, false)
            } catch (e: ParserConfigurationException) {
            }
        }
        return factory
    }
}
