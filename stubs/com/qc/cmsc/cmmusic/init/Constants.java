// Stand-in for the China Mobile music SDK's (CMMusic) Constants: the network-type labels that
// QCNetMode.WIFIorMOBILE answers (those of com.cmsc.cmmusic.common.NetMode).
package com.qc.cmsc.cmmusic.init;

class Constants {
	static final String CMWAP = "cmwap";
	static final String CMNET = "cmnet";
	static final String WIFI = "wifi";
	static final String OTHER = "other";
}
