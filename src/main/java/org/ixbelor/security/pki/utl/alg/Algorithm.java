/*
 * Maps integer algorithm codes to the names of digest and RSA signature algorithms through the
 * static lookup getAlg.
 */
package org.ixbelor.security.pki.utl.alg;

/**
 * 
 * @Title: 算法类
 * @Description: 定义了所有使用的算法
 * 
 */
public class Algorithm {

	private static int MD2 = 1;

	private static int MD5 = 2;

	private static int SHA1 = 3;
	
	private static int MD5_RSA = 11;
	
	private static int SHA1_RSA = 12;

	private static int DES3 = 21;

	private static int RSA = 31;

	private static int RSAPubKey = 32;

	private static int RSAPriKey = 33;
	
	/**
	 * 
	 * @Title: getAlg
	 * @Description:通过算法编号获取算法名称
	 * @param alg
	 *            算法编号
	 * @return String 算法名称，未知编号返回 null
	 */
	public static String getAlg(int alg) {
		String rs = null;
		// Only codes 1, 2, 3, 11 and 12 have a case. Any other number, including 21, 31, 32 and
		// 33, matches nothing and returns null.
		switch(alg){
			case 1 :
				rs = "MD2";
				break;
			case 2 :
				rs = "MD5";
				break;
			case 3 :
				rs = "SHA-1";
				break;
			case 11 : 
				rs = "MD5_WITH_RSA";
				break;
			case 12 :
				rs = "SHA1_WITH_RSA";
				break;	
		}
		return rs;
	}
}
