/*
 * Declares the package-private stream access a dBase adapter exposes: input and output streams,
 * plus a call once SAX-set input is finished.
 */
package com.ellefen.xmlconverter.adapter.dbase;

import com.ellefen.xmlconverter.exception.ConverterException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

interface DbfAdapter
{
	InputStream proxyGetInputStream() throws IOException;
	OutputStream proxyGetOutputStream() throws ConverterException;
	void proxySetInputFromSAXFinished() throws IOException;
}
