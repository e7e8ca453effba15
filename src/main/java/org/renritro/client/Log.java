package org.renritro.client;

public class Log
{
}
