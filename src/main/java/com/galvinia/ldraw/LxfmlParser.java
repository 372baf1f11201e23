package com.galvinia.ldraw;

/**
 * The LXFML reader LDrawLibraryLoader calls (.lxfml files and the .lxfml entry of a .lxf zip):
 * LDrawModelParser under that name, so LxfmlParser.parseModel is LDrawModelParser.parseModel.
 */
public class LxfmlParser extends LDrawModelParser {
}
