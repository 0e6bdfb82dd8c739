package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer
