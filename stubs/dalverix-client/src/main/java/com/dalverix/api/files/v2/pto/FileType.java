// Stands in for the Dalverix client library (its published build is not available here); only the
// members the repository connector calls are provided.
package com.dalverix.api.files.v2.pto;

/** Resource formats the API can parse; the constant's name travels on the wire. */
public enum FileType
{
    ANDROID,
    IOS,
    GETTEXT,
    JAVA_PROPERTIES,
    JSON,
    YAML,
    XML,
    XLIFF,
    RESX,
    HTML,
    MARKDOWN,
    CSV,
    PLAIN_TEXT,
    DOCX,
    XLSX,
    PPTX,
    IDML,
    PDF
}
