package com.opera.max.web;

public class Autopilot {
}
