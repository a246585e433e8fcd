/*
 * Reads a tincan.xml manifest, which the base constructor finds, and sets launchFile from the
 * launch elements inside activities. Parse runs from the constructor and walks each top-level
 * activities element. It then visits every element child of that, and then that child's own
 * children, looking for launch. Failures such as a missing manifest or malformed XML are printed
 * and leave launchFile unchanged.
 */
package com.obvotec.agylia.agylia.Tincan.Manifest

import java.io.FileInputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

/**
 * Parses Tincan manifests
 *
 */
class TincanManifest : CourseManifest {

    /**
     * The getter returns the companion constant because the base constructor reads manifestName
     * before this subclass is initialised. The companion is already set up once the class is
     * loaded.
     */
    override val manifestName: String
        get() = ManifestName

    internal constructor(rootFolder: String) : super(rootFolder) {
        Parse()
    }

    public fun Parse() {
        try {
            val manifest = FileInputStream(manifestPath)
            val documentBuilder = newDocumentBuilderFactory().newDocumentBuilder()
            val doc = documentBuilder.parse(manifest)
            val nodes = doc.documentElement.childNodes
            var length = nodes.length
            if (length > 0) {
                for (i in 0 until length) {
                    val node = nodes.item(i)
                    // Read all activities
                    if (node.nodeName == "activities") {
                        val activities = node.childNodes
                        var maxActivities = activities.length
                        if (maxActivities > 0) {
                            for (j in 0 until maxActivities) {
                                val child = activities.item(j)
                                val attributes = child.attributes
                                // Only element nodes have attributes, so this skips text and
                                // comment nodes between activities.
                                if (attributes != null) {
                                    // Now read all properties within activity
                                    val properties = child.childNodes
                                    val maxProperties = properties.length
                                    if (maxProperties > 0) {
                                        for (k in 0 until maxProperties) {
                                            val property = properties.item(k)
                                            if (property.nodeName == "launch") { // Read the launch path and break
                                                val activityPath = property.textContent
                                                if (activityPath != null) {
                                                    // The path is taken as is, without trimming, so any
                                                    // whitespace around it in the XML stays in
                                                    // launchFile.
                                                    launchFile = activityPath
                                                    // This break leaves only the property loop. Later
                                                    // activities are still scanned, so the last activity
                                                    // with a launch element decides launchFile.
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun newDocumentBuilderFactory(): DocumentBuilderFactory {
        val factory = DocumentBuilderFactory.newInstance()
        // External entities and external DTD loading are switched off one feature at a time. If
        // the parser rejects a feature, that feature is skipped and the factory is still returned.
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

    companion object {
        internal val ManifestName = "tincan.xml"
    }
}
