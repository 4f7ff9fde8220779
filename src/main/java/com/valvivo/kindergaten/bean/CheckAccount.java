/*
 * Holds one package-visible integer, exist, with no accessors or other members.
 */
package com.valvivo.kindergaten.bean;

public class CheckAccount {

	int exist;    //查看号码是否存在
}
